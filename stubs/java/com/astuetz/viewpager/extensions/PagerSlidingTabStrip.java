// Stand-in for the old package name of PagerSlidingTabStrip
// (com.astuetz.viewpager.extensions.PagerSlidingTabStrip), which the app imports. The served
// artifact com.astuetz:pagerslidingtabstrip:1.0.1 names the class com.astuetz.PagerSlidingTabStrip;
// this subclass only maps the old name onto it, every setter comes from the served class.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
