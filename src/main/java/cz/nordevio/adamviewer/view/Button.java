package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.util.Helper;

/**
 * Button in the app's colours: primary background colour (darker while pressed or focused) with
 * the primary font colour. The colours are applied once, when the view is created, so callers can
 * restyle single buttons afterwards (the reservation screen does for its smoker switch).
 */
public class Button extends android.widget.Button {

    private static final int CORNER_RADIUS_DP = 3;

    public Button(Context context) {
        super(context);
        applyColorSchema();
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSchema();
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyColorSchema();
    }

    private void applyColorSchema() {
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();
        if (colorSchema == null) {
            return;
        }
        int color = colorSchema.getBgPrimary();
        StateListDrawable selector = new StateListDrawable();
        Drawable pressed = roundedRect(Helper.darkerColor(color));
        // Pressed and focused come first: the empty state set matches everything.
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{android.R.attr.state_focused}, pressed);
        selector.addState(new int[]{}, roundedRect(color));
        setBackgroundDrawable(selector);
        setTextColor(colorSchema.getFontPrimary());
    }

    private GradientDrawable roundedRect(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(CORNER_RADIUS_DP * getResources().getDisplayMetrics().density);
        shape.setColor(color);
        return shape;
    }
}
