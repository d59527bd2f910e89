/*
 * Checks FilterOperation.getByName and the two filters of this package: an unknown name gives
 * null, FitInto respects both the box and the aspect ratio, and RoundedCorners clears the corner
 * alpha while the edges stay opaque.
 */
package org.vaadin.imagefilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class FilterOperationTest {

    private static BufferedImage fit(int width, int height) {
        // Each call gets a fresh FitInto operation with its default 300 by 300 box.
        return FilterOperation.getByName("FitInto").apply(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
    }

    @Test
    public void anUnknownNameGivesNoOperation() {
        assertNull(FilterOperation.getByName("Blur"));
    }

    @Test
    public void fitIntoKeepsWithinItsBoxAndTheAspectRatio() {
        BufferedImage wide = fit(600, 150);
        // 600x150 scales by min(0.5, 2.0) = 0.5 to 300x75, and 100x400 scales by min(3.0, 0.75) =
        // 0.75 to 75x300.
        assertArrayEquals(new int[] { 300, 75 }, new int[] { wide.getWidth(), wide.getHeight() });
        BufferedImage tall = fit(100, 400);
        assertArrayEquals(new int[] { 75, 300 }, new int[] { tall.getWidth(), tall.getHeight() });
    }

    @Test
    public void roundedCornersMakeTheCornersTransparent() {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        BufferedImage rounded = FilterOperation.getByName("RoundedCorners").apply(image);
        // Shifting right by 24 without sign keeps only the alpha byte. The corner pixels lie
        // outside the radius-10 arcs, while (20, 0) is on the straight top edge and stays fully
        // opaque.
        assertEquals(0, rounded.getRGB(0, 0) >>> 24);
        assertEquals(0, rounded.getRGB(39, 39) >>> 24);
        assertEquals(0xff, rounded.getRGB(20, 0) >>> 24);
    }
}
