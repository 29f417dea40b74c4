// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The axis settings this app makes on both axes; the stand-in chart honours none of them. */
public abstract class AxisBase {

    public void setDrawGridLines(boolean enabled) {
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    public void setTextColor(int color) {
    }

    public void setTextSize(float size) {
    }

    public void setAxisMaximum(float max) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setAxisLineColor(int color) {
    }

    public void setAxisLineWidth(float width) {
    }

    public void setLabelCount(int count) {
    }
}
