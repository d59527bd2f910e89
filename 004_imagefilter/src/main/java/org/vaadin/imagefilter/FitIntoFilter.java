/*
 * Scales the whole image by a single factor so that it fits inside a width-by-height box, which is
 * 300 by 300 unless the setters change it. The result is always a new ARGB image with smoothing
 * hints; the dst argument is ignored.
 */
package org.vaadin.imagefilter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.vaadin.imagefilter.utils.ImageUtils;

import com.jhlabs.image.AbstractBufferedImageOp;

/** Scales an image to fit into a box, keeping its aspect ratio. */
public class FitIntoFilter extends AbstractBufferedImageOp {

    private int width = 300;

    private int height = 300;

    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        // The smaller ratio limits both sides. For example, 600x150 gives min(0.5, 2.0) = 0.5 and
        // a 300x75 result, while 100x50 gives min(3.0, 6.0) = 3.0, so small images are enlarged to
        // 300x150.
        double scale = Math.min((double) width / src.getWidth(),
                (double) height / src.getHeight());
        // Rounding can reach 0 for a very thin image, and a zero-sized BufferedImage cannot be
        // created, so each side is kept at least one pixel.
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        dst = ImageUtils.createBufferedImage(w, h);
        Graphics2D g = dst.createGraphics();
        ImageUtils.applyDefaultRenderingHints(g);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /** Sets the width of the box */
    public void setWidth(int width) {
        this.width = width;
    }

    /** @return the width of the box */
    public int getWidth() {
        return width;
    }

    /** Sets the height of the box */
    public void setHeight(int height) {
        this.height = height;
    }

    /** @return the height of the box */
    public int getHeight() {
        return height;
    }
}
