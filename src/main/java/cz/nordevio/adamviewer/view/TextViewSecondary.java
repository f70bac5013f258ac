/*
 * Text view that colors its text with the color schema's secondary font color whenever it is
 * attached to a window. When the AdamApp singleton is null the view keeps its layout or default
 * color.
 */
package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.nordevio.adamviewer.application.AdamApp;

/**
 * Text view -- using color for secondary texts
 */
public class TextViewSecondary extends TextView {
    public TextViewSecondary(Context context) {
        super(context);
    }

    public TextViewSecondary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewSecondary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applying on attach overrides colors set from XML attributes during construction.
        if (AdamApp.getInstance() != null) {
            setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondary());
        }
    }
}
