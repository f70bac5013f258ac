/*
 * Text view that takes its text color from the app's color schema navigation font color each time
 * it is attached to a window. It can also be given a border: a nine-patch background image
 * recolored with the schema's primary background color. Both steps depend on the AdamApp singleton
 * and do nothing while it is null, leaving the layout or default styling in place.
 */
package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;

/**
 * Text view -- using color for leftbar and quick menu text
 */
public class TextViewFontNavigation extends TextView {
    public TextViewFontNavigation(Context context) {
        super(context);
    }

    public TextViewFontNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFontNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setting the color on attach runs after construction, so it overrides any text color set
        // from XML attributes.
        if (AdamApp.getInstance() != null) {
            setTextColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontNavigation());
        }
    }

    /**
     * Enable border for this text view, tinted with the primary background color
     */
    public void enableBorder() {
        if (AdamApp.getInstance() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding as mutable lets the bitmap's pixels be changed after decoding.
            options.inMutable = true;
            Bitmap bitmapNormal = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.edittext, options);
            bitmapNormal = GraphicsHelper.changeColor(bitmapNormal, AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgPrimary(), true);

            // The chunk is read from the recolored bitmap so the drawable keeps the image's
            // stretchable regions; the empty Rect gives no extra padding.
            byte[] chunk = bitmapNormal.getNinePatchChunk();
            NinePatchDrawable d = new NinePatchDrawable(this.getContext().getResources(), bitmapNormal, chunk, new Rect(), null);
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackgroundDrawable(d);
            } else {
                this.setBackground(d);
            }
        }
    }
}
