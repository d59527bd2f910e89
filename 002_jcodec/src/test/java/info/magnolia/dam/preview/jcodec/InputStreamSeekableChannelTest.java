/*
 * Tests InputStreamSeekableChannel as the channel that JCodec's FrameGrab decodes from. A decoded
 * frame must match the same frame read through a file channel, and forward and backward seeks on a
 * plain stream must land on the right bytes. Writing and truncating must be refused with
 * UnsupportedOperationException.
 */
package info.magnolia.dam.preview.jcodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Random;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.NIOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputStreamSeekableChannelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int[] pixels(BufferedImage image) {
        // Copies all pixels row by row into one int array, using the image width as the scan size,
        // so that two frames can be compared with a single array check.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void grabsTheSameFrameAsAFileChannel() throws Exception {
        File video = folder.newFile("clip.mp4");
        SequenceEncoder encoder = new SequenceEncoder(video);
        // The fixed seed makes every run encode the same three noise frames, so both decodes see
        // identical input.
        Random random = new Random(1);
        for (int n = 0; n < 3; n++) {
            BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 320; x++) {
                    frame.setRGB(x, y, random.nextInt());
                }
            }
            encoder.encodeImage(frame);
        }
        encoder.finish();

        // The frame read through a file channel is the reference that the stream-backed channel
        // has to reproduce pixel for pixel.
        BufferedImage expected = FrameGrab.getFrame(NIOUtils.readableFileChannel(video), 0);
        BufferedImage actual = FrameGrab.getFrame(new InputStreamSeekableChannel(new FileInputStream(video)), 0);
        assertEquals(320, actual.getWidth());
        assertArrayEquals(pixels(expected), pixels(actual));
    }

    @Test
    public void seeksForwardPastTheBufferAndBackToTheStart() throws Exception {
        // Casting i * 31 to a byte makes the values vary with position, so a read from a wrong
        // offset returns different bytes and fails the comparison.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        InputStreamSeekableChannel channel = new InputStreamSeekableChannel(new ByteArrayInputStream(data));
        ByteBuffer buffer = ByteBuffer.allocate(4);

        channel.position(50000);
        channel.read(buffer);
        assertArrayEquals(new byte[] { data[50000], data[50001], data[50002], data[50003] }, buffer.array());
        // A 4-byte read must advance the position from 50000 to 50004.
        assertEquals(50004, channel.position());

        buffer.clear();
        // Going back to 0 after a forward seek on a stream checks that earlier bytes can still be
        // reached.
        channel.position(0);
        channel.read(buffer);
        assertArrayEquals(new byte[] { data[0], data[1], data[2], data[3] }, buffer.array());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void refusesToWrite() throws Exception {
        // A one-byte stream is enough, since the refusal must not depend on the content.
        new InputStreamSeekableChannel(new ByteArrayInputStream(new byte[1])).write(ByteBuffer.allocate(1));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void refusesToTruncate() throws Exception {
        new InputStreamSeekableChannel(new ByteArrayInputStream(new byte[1])).truncate(0);
    }
}
