/*
 * A RelativeLayout that intercepts every touch event before any child receives it, so controls
 * placed inside cannot be pressed or changed.
 */
package com.sybelio.sleeptimerallmedia.viewGroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Customized RelativeLayout
 * Override OnInterceptTouchEvent to disable interaction with its child elements
 */
public class settingsViewGroup extends RelativeLayout {

    public settingsViewGroup(Context context) {
        super(context);
    }

    public settingsViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the whole gesture to this layout's own onTouchEvent instead of its
        // children.
        return true;
    }

}
