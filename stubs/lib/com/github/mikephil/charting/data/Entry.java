// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.data;

public class Entry {

    private final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
