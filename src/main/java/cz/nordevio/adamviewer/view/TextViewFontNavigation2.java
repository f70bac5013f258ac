/*
 * Text view that sets its text color from the color schema's navigation font color each time it is
 * attached to a window. While the AdamApp singleton is null the color from the layout or defaults
 * is kept.
 */
package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.nordevio.adamviewer.application.AdamApp;

/**
 * Text view -- using color for leftbar and quick menu text
 */
public class TextViewFontNavigation2 extends TextView {
    public TextViewFontNavigation2(Context context) {
        super(context);
    }

    public TextViewFontNavigation2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFontNavigation2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Running on attach overrides any XML text color and reapplies the schema color on every
        // reattach.
        if (AdamApp.getInstance() != null) {
            setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontNavigation());
        }
    }
}
