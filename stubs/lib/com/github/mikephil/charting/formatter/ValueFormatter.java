// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
