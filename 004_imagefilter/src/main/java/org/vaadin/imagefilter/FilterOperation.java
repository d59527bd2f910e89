/*
 * Wraps one java.awt BufferedImageOp under a name so that an image's operation stack can run it.
 * getByName is the only way to create one; it maps each name in ALL_OPERATIONS to a fresh filter,
 * mixing JH Labs filters with FitIntoFilter and RoundedCornersFilter. Callers configure an
 * operation by changing properties on the filter returned by getFilter, and apply then runs that
 * filter on an image.
 */
package org.vaadin.imagefilter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import com.jhlabs.image.EdgeFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.RotateFilter;
import com.jhlabs.image.ShadowFilter;

/**
 * An image operation that applies a filter to the image. The filter is a
 * bean whose properties can be edited.
 */
public class FilterOperation implements Image.Operation {

    /** The names of all filter operations, see {@link #getByName(String)} */
    public static final String[] ALL_OPERATIONS = { "Edge", "Grayscale",
            "FitInto", "RoundedCorners", "Rotate", "DropShadow" };

    private final String name;

    private final BufferedImageOp filter;

    private FilterOperation(String name, BufferedImageOp filter) {
        this.name = name;
        this.filter = filter;
    }

    /**
     * Creates a new operation with a filter of its own.
     * 
     * @return the operation, or null if the name is unknown
     */
    public static FilterOperation getByName(String name) {
        // Each call builds a new filter, so changing the settings of one operation never affects
        // another operation of the same name.
        BufferedImageOp filter;
        if ("Edge".equals(name)) {
            filter = new EdgeFilter();
        } else if ("Grayscale".equals(name)) {
            filter = new GrayscaleFilter();
        } else if ("FitInto".equals(name)) {
            filter = new FitIntoFilter();
        } else if ("RoundedCorners".equals(name)) {
            filter = new RoundedCornersFilter();
        } else if ("Rotate".equals(name)) {
            filter = new RotateFilter();
        } else if ("DropShadow".equals(name)) {
            filter = new ShadowFilter();
        } else {
            // Matching is exact and case sensitive, so "edge" or null also give null.
            return null;
        }
        return new FilterOperation(name, filter);
    }

    public BufferedImage apply(BufferedImage original) {
        // Passing null as the destination lets the filter create its own; FitIntoFilter and
        // RoundedCornersFilter always replace it with a new ARGB image anyway.
        return filter.filter(original, null);
    }

    /** Returns the filter whose properties configure this operation */
    public BufferedImageOp getFilter() {
        // The same instance is used by apply, so setters called on it take effect on the next
        // apply.
        return filter;
    }

    public String getName() {
        return name;
    }
}
