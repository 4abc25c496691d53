package com.syrevel.ikascope.tools;

/**
 * A rectangle in screen pixels (y grows downward). The empty rectangle contains no point.
 */
public class MyRect {
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * All edges 0, so contains() is false for every point.
     */
    public MyRect() {
    }

    public MyRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Left and top edges are inside, right and bottom edges outside. A rectangle whose left is not
     * below its right (or top below its bottom) contains nothing.
     */
    public boolean contains(float x, float y) {
        // Half-open, so two rectangles sharing an edge never both contain a point. With left 0 and
        // right 10, x = 10 is outside.
        return left <= x && x < right && top <= y && y < bottom;
    }
}
