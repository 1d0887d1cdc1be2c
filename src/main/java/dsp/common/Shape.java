/*
 * Keeps a private copy of the given sizes, so later changes to the caller's list do not reach it;
 * null gives an empty shape.
 */
package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimension sizes of a tensor.
 */
public class Shape {
    private final List<Integer> dimSizes;

    public Shape(List<Integer> dimSizes) {
        this.dimSizes = dimSizes == null ? new ArrayList<>() : new ArrayList<>(dimSizes);
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this shape.
     */
    public List<Integer> getDimSizes() {
        return dimSizes;
    }

    @Override
    public String toString() {
        return dimSizes.toString();
    }
}
