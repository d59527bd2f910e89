/*
 * Copies the image into a same-sized ARGB image through a rounded-rectangle mask. Pixels outside
 * the corner arcs stay fully transparent, and the radius defaults to 10.
 */
package org.vaadin.imagefilter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import org.vaadin.imagefilter.utils.ImageUtils;

import com.jhlabs.image.AbstractBufferedImageOp;

/** Makes the corners of an image transparent outside the corner radius. */
public class RoundedCornersFilter extends AbstractBufferedImageOp {

    private int cornerRadius = 10;

    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int w = src.getWidth();
        int h = src.getHeight();
        // A new ARGB image is needed because the source may have no alpha channel; the dst
        // argument is ignored.
        dst = ImageUtils.createBufferedImage(w, h);
        Graphics2D g = dst.createGraphics();
        ImageUtils.applyDefaultRenderingHints(g);
        // RoundRectangle2D takes the arc's width and height, which are diameters, hence twice the
        // radius.
        g.fill(new RoundRectangle2D.Float(0, 0, w, h, 2 * cornerRadius,
                2 * cornerRadius));
        // SrcIn keeps source pixels only where the destination is already covered and scales them
        // by that coverage. The untouched corners of the fresh image therefore stay transparent,
        // and antialiased arc edges come out partly transparent.
        g.setComposite(AlphaComposite.SrcIn);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    /** Sets the radius of the rounded corners */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /** @return the radius of the rounded corners */
    public int getCornerRadius() {
        return cornerRadius;
    }
}
