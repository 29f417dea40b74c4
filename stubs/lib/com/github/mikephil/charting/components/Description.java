// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.components;

/** The stand-in chart draws no description. */
public class Description {

    public void setText(String text) {
    }

    public void setTextColor(int color) {
    }

    public void setXOffset(float offset) {
    }

    public void setYOffset(float offset) {
    }
}
