package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.util.AttributeSet;

import cz.nordevio.adamviewer.model.ColorSchema;

/**
 * Edit text in the app's colours: secondary font colour for the text (a weaker one for the hint)
 * and the primary background colour for the field line. The colours are applied once, when the
 * view is created, so a caller may still override them afterwards.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
        applyColorSchema();
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSchema();
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColorSchema();
    }

    private void applyColorSchema() {
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();
        if (colorSchema == null) {
            return;
        }
        setTextColor(colorSchema.getFontSecondary());
        setHintTextColor(GraphicsHelper.withAlpha(colorSchema.getFontSecondary(), 0x88));
        GraphicsHelper.tintBackground(this, colorSchema.getBgPrimary());
    }
}
