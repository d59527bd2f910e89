/*
 * Three helpers shared by the image filters: creating a transparent ARGB canvas, switching a
 * Graphics2D to antialiased bilinear quality rendering, and encoding an image with ImageIO into an
 * in-memory stream.
 */
package org.vaadin.imagefilter.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Helpers for creating, drawing and encoding images. */
public class ImageUtils {

    /**
     * Creates an image with an alpha channel, so that transparent areas such
     * as rounded corners and shadows can be drawn to it.
     */
    public static BufferedImage createBufferedImage(int width, int height) {
        // A new TYPE_INT_ARGB image starts with every pixel zero, that is fully transparent, which
        // is what RoundedCornersFilter relies on.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** Turns on antialiasing and smooth interpolation for the graphics. */
    public static void applyDefaultRenderingHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // Bilinear interpolation smooths the result when drawImage scales, as FitIntoFilter does.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Encodes the image in the given format.
     * 
     * @return a stream of the encoded image
     */
    public static InputStream createStreamSource(BufferedImage image,
            String format) {
        // The whole encoded image is held in memory before the stream is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ImageIO.write returns false, rather than throwing, when no writer handles the
            // format; that result is not checked, so such a format yields an empty stream.
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            // The checked IOException from the encoder is rethrown unchecked, so callers need no
            // throws clause.
            throw new UncheckedIOException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
