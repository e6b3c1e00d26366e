// Stand-in for the AVLoadingIndicatorView library, which no registry serves: a plain view that
// layouts can hold and the screens show and hide. It draws no animation.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
