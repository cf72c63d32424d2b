// Stand-in for MPAndroidChart's ILineDataSet (not served here): what a chart reads from one line's data.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();
}
