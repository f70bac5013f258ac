/*
 * Text view that colors its text with the color schema's primary font color whenever it is
 * attached to a window. When the AdamApp singleton is null the view keeps its layout or default
 * color.
 */
package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.nordevio.adamviewer.application.AdamApp;

/**
 * Text view -- using color for primary texts
 */
public class TextViewPrimary extends TextView {
    public TextViewPrimary(Context context) {
        super(context);
    }

    public TextViewPrimary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPrimary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check keeps the view usable without the singleton, which would otherwise throw
        // here.
        if (AdamApp.getInstance() != null) {
            setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary());
        }
    }
}
