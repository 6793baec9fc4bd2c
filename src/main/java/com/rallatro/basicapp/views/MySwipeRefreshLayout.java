/*
 * Subclasses SwipeRefreshLayout without adding behaviour; both constructors just pass through, and
 * the AttributeSet one lets XML layouts inflate it.
 */
package com.rallatro.basicapp.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The home feed's pull-to-refresh container.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
