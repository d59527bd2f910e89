/*
 * Adapts a one-way InputStream to jcodec's read-only SeekableByteChannel, with a counter tracking
 * how many bytes have been consumed. Reads and skips both go through one BufferedInputStream. A
 * forward seek skips ahead. A backward seek resets to the mark set at construction and skips
 * forward again, so it only works while the buffer still holds that mark.
 */
package info.magnolia.dam.preview.jcodec;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.jcodec.common.SeekableByteChannel;

/**
 * Does not require the wrapped stream to implement InputStream.reset().
 * Limitation :  All backwards seeks must not be beyond the read ahead limit (completely hardcoded to 512KB here) of {@link BufferedInputStream}.
 */
@Deprecated
public class InputStreamSeekableChannel implements SeekableByteChannel {

    private ReadableByteChannel ch;
    private long position = 0;
    private InputStream is;

    public InputStreamSeekableChannel(InputStream is) throws FileNotFoundException {
        this.is = new BufferedInputStream(is);
        // The channel wraps the buffered stream, not the raw one, so reads and skips share one
        // buffer and the mark stays valid for both.
        this.ch = Channels.newChannel(this.is);
        // Marking at offset zero makes reset return to the start; the mark holds only while at
        // most 512 KB have been read since.
        this.is.mark(512*1024);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
    	int num = ch.read(buffer);
        // A return of -1 at end of stream leaves the position unchanged.
        if (num > 0)
            position += num;
        return num;
    }

    @Override
    public void close() throws IOException {
        ch.close();
    }

    @Override
    public boolean isOpen() {
        return ch.isOpen();
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long position() throws IOException {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        if(position==newPosition)
        	return this;
    	long skip = newPosition - position;
    	// Example: at 1000, seeking to 200 gives skip -800, so the stream resets to 0 and skips
    	// 200 to land on the target.
    	if(skip <0){
    		// need to reset the stream.
    		is.reset();
    		is.skipNBytes(newPosition);
    		position=newPosition;
        }
        // Forward example: from 200 to 1000 skips 800 bytes, and skipNBytes throws EOFException if
        // the stream ends first. After the backward branch, skip is negative and skipNBytes skips
        // nothing.
        is.skipNBytes(skip);
        position=newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        // Reports Integer.MAX_VALUE whatever the stream's real length.
        return Integer.MAX_VALUE;
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        throw new UnsupportedOperationException("no truncate support here.");
    }
}
