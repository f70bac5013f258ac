/*
 * Tints both the indeterminate and the progress drawable with the current colour schema's primary
 * background colour; each constructor calls applyColorSchema after the superclass has built the
 * drawables.
 */
package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cz.nordevio.adamviewer.model.ColorSchema;

/**
 * Progress bar whose indicator has the app's primary background colour.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        super(context);
        applyColorSchema();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSchema();
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColorSchema();
    }

    private void applyColorSchema() {
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();
        // Without a current schema the platform's default colours stay.
        if (colorSchema == null) {
            return;
        }
        // SRC_IN keeps each drawable's shape and alpha but replaces its colour.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSchema.getBgPrimary(), PorterDuff.Mode.SRC_IN);
        Drawable indeterminate = getIndeterminateDrawable();
        if (indeterminate != null) {
            // mutate() keeps the filter off the constant state that other bars loaded from the
            // same resource share.
            indeterminate.mutate().setColorFilter(filter);
        }
        Drawable progress = getProgressDrawable();
        if (progress != null) {
            progress.mutate().setColorFilter(filter);
        }
    }
}
