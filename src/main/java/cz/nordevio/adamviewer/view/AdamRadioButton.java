package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;

import cz.nordevio.adamviewer.model.ColorSchema;

/**
 * Radio button in the app's colours: secondary font colour for the label, primary background
 * colour for the button mark.
 */
public class AdamRadioButton extends android.widget.RadioButton {

    public AdamRadioButton(Context context) {
        super(context);
        applyColorSchema();
    }

    public AdamRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSchema();
    }

    public AdamRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColorSchema();
    }

    private void applyColorSchema() {
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();
        if (colorSchema == null) {
            return;
        }
        setTextColor(colorSchema.getFontSecondary());
        CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(colorSchema.getBgPrimary()));
    }
}
