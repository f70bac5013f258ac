package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.nordevio.adamviewer.model.ColorSchema;

/**
 * Text view for content text built in code (form descriptions): secondary font colour. The colour
 * is applied when the view is created, so a caller may still override it.
 */
public class AdamTextView extends TextView {

    public AdamTextView(Context context) {
        super(context);
        applyColorSchema();
    }

    public AdamTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSchema();
    }

    public AdamTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColorSchema();
    }

    private void applyColorSchema() {
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();
        if (colorSchema != null) {
            setTextColor(colorSchema.getFontSecondary());
        }
    }
}
