package cz.nordevio.adamviewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;

import cz.nordevio.adamviewer.model.ColorSchema;

/**
 * A button that looks like a drop-down field: its text (a picked date or time) sits on the left,
 * a down arrow on the right, inside a thin frame. With app data loaded the frame and arrow take
 * the primary background colour and the text the secondary font colour.
 */
public class DropdownButton extends android.widget.Button {

    private static final int FRAME_DP = 1;
    private static final int CORNER_RADIUS_DP = 3;
    private static final int PADDING_DP = 8;

    public DropdownButton(Context context) {
        super(context);
        init();
    }

    public DropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropdownButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        ColorSchema colorSchema = GraphicsHelper.currentColorSchema();

        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setAllCaps(false);

        Drawable arrow = colorSchema == null
                ? ContextCompat.getDrawable(getContext(), android.R.drawable.arrow_down_float)
                : GraphicsHelper.getColoredDrawable(getContext(), android.R.drawable.arrow_down_float,
                        colorSchema.getBgPrimary(), false);
        setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
        setCompoundDrawablePadding((int) (PADDING_DP * density));

        if (colorSchema != null) {
            GradientDrawable frame = new GradientDrawable();
            frame.setShape(GradientDrawable.RECTANGLE);
            frame.setColor(Color.TRANSPARENT);
            frame.setCornerRadius(CORNER_RADIUS_DP * density);
            frame.setStroke(Math.max(1, (int) (FRAME_DP * density)), colorSchema.getBgPrimary());
            setBackgroundDrawable(frame);
            int padding = (int) (PADDING_DP * density);
            setPadding(padding, padding, padding, padding);
            setTextColor(colorSchema.getFontSecondary());
        }
    }
}
