/*
 * Decodes the first frame of the MP4 named by the first argument through a stream-backed seekable
 * channel and writes it as a PNG to the second argument.
 */
package info.magnolia.dam.examples;

import info.magnolia.dam.preview.jcodec.InputStreamSeekableChannel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;

/** Reads the first frame of an MP4 given as a plain stream and saves it as a PNG: arguments are the MP4 and the PNG. */
public class FrameGrabExample {

    public static void main(String[] args) throws Exception {
        // Frame number 0 is the first frame; wrapping the stream lets FrameGrab seek within it as
        // it would within a file channel.
        BufferedImage frame = FrameGrab.getFrame(new InputStreamSeekableChannel(new FileInputStream(args[0])), 0);
        ImageIO.write(frame, "png", new File(args[1]));
        System.out.println("wrote a " + frame.getWidth() + "x" + frame.getHeight() + " frame to " + args[1]);
    }
}
