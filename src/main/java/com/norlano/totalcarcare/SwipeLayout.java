package com.norlano.totalcarcare;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Swipe-to-reveal row used by the list layouts (id sample1). The behaviour, and the nested
 * ShowMode and DragEdge, come from the daimajia swipe layout library.
 */
public class SwipeLayout extends com.daimajia.swipe.SwipeLayout {

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
