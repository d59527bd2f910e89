/*
 * Supplies the base for image operations that paint onto a new image instead of changing pixels in
 * place. apply allocates a target of the source's width and height, hands its graphics together
 * with the unchanged source to the subclass's draw, and returns the target. apply never copies the
 * source into the target, so draw must paint it itself if it should appear in the result.
 */
package org.vaadin.imagefilter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.vaadin.imagefilter.utils.ImageUtils;

/**
 * A superclass for image draw operations.
 * 
 * <p>This implementation simply creates a new buffered image and gets
 * graphics from it.
 */
public abstract class AbstractDrawOperation implements Image.Operation {
    private static final String DEFAULT_NAME = "Custom Draw Operation";

    public BufferedImage apply(BufferedImage image) {
        BufferedImage dst = ImageUtils.createBufferedImage(image.getWidth(), image
                .getHeight());
        Graphics2D g = dst.createGraphics();
        ImageUtils.applyDefaultRenderingHints(g);
        try {
            // The finally block disposes the graphics context even when draw throws, so a failing
            // subclass still releases it before the exception leaves apply.
            draw(g, image);
        } finally {
            if (g != null) {
                g.dispose();
            }
		}
        return dst;
    }

    /**
     * Subclasses should draw the image in this method.
     * 
     * @param g
     *            graphics to draw to
     * @param srcImage
     *            original image
     */
    public abstract void draw(Graphics2D g, BufferedImage srcImage);
    
    public String toString() {
        return "" + getName();
    }
    
    /**
     * Subclasses override this to supply the label of the operation; toString reports the same
     * text.
     */
    public String getName() {
        return DEFAULT_NAME;
    }
}
