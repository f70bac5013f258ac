/*
 * Toggle button whose text and background colors come from the app's color schema. On each layout
 * pass, on Honeycomb or newer and when the AdamApp singleton exists, it sets the schema's primary
 * text selector and builds a fresh state-list background. That background shows the pressed color
 * while pressed, the primary background color while checked, and otherwise a switch-off nine-patch
 * image recolored with the primary background color. Otherwise the platform's default styling
 * stays.
 */
package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;

public class ToggleButton extends android.widget.ToggleButton {
    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * onLayout runs on every layout pass, so the bitmap is decoded and the selector rebuilt each
     * time the button is laid out, not once.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Apply color schema to toggle button text and background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && AdamApp.getInstance() != null) {
            // BitmapFactory.Options.inMutable, used while building the selector, exists only from
            // Honeycomb (API 11), which the check above requires.
            StateListDrawable selector = getToggleButtonSelector(getContext());
            // A ColorStateList lets the text color follow the button's states rather than staying
            // one fixed color.
            ColorStateList textSelector = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getPrimaryTextSelector();
            this.setTextColor(textSelector);

            // setBackground is available only from API 16; older versions need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                this.setBackgroundDrawable(selector);
            } else {
                this.setBackground(selector);
            }
        }
    }

    /**
     * Builds the background selector for pressed, checked and default states
     */
    private StateListDrawable getToggleButtonSelector(Context c) {
        // Callers must ensure the AdamApp singleton is non-null, since the schema is read here
        // without a check.
        StateListDrawable selectorDrawable = new StateListDrawable();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable decoding allows the bitmap's pixels to be changed afterward.
        options.inMutable = true;
        Bitmap bitmapNormal = BitmapFactory.decodeResource(c.getResources(), R.drawable.switcher_off, options);

        bitmapNormal = GraphicsHelper.changeColor(bitmapNormal, AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgPrimary(), true);

        // The nine-patch chunk comes from the recolored bitmap, so stretching still follows the
        // image's patch regions; new Rect() adds no padding.
        byte[] chunk = bitmapNormal.getNinePatchChunk();
        NinePatchDrawable d = new NinePatchDrawable(c.getResources(), bitmapNormal, chunk, new Rect(), null);

        // Set as background drawable for pressed state
        selectorDrawable.addState(
                new int[]{android.R.attr.state_pressed},
                new ColorDrawable(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getButtonPressed())
        );

        // Set as background drawable for checked state
        selectorDrawable.addState(
                new int[]{android.R.attr.state_checked},
                new ColorDrawable(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgPrimary())
        );

        // StateListDrawable uses the first entry whose states match, so this empty-state fallback
        // must be added last; placed first it would hide the others. A button both pressed and
        // checked matches the pressed entry first and shows the pressed color.
        selectorDrawable.addState(
                new int[]{},
                d
        );

        // The selector is new on each call and is not cached between layout passes.
        return selectorDrawable;
    }
}
