// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }

    public void setLabelRotationAngle(float angle) {
    }

    public void setCenterAxisLabels(boolean enabled) {
    }
}
