package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.util.AttributeSet;

import cz.nordevio.adamviewer.model.ColorSchema;

/**
 * Spinner whose frame and arrow have the app's primary background colour. The item texts come
 * from the adapter's layouts.
 */
public class Spinner extends android.widget.Spinner {

    public Spinner(Context context) {
        super(context);
        applyColorSchema();
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSchema();
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColorSchema();
    }

    private void applyColorSchema() {
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();
        if (colorSchema == null) {
            return;
        }
        GraphicsHelper.tintBackground(this, colorSchema.getBgPrimary());
    }
}
