// Plain stand-in for the chart library, which is not served: written from this app's calls only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Keeps its entries and line colour; values and circles are not drawn by the stand-in chart. */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> entries;
    private int color;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int color) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }
}
