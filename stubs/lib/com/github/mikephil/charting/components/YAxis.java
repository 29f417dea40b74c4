// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public void setEnabled(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }
}
