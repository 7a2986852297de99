// Stand-in for the SpinKit library's view, which no registry here serves:
// a plain ProgressBar, with only the constructor that layout inflation calls.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    /**
     * Ignores the SpinKit style and color attributes, which the library's view applies.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
