package cz.nordevio.adamviewer.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.Helper;

/**
 * Colours of the app. They are kept as the CSS strings of the export ("#RRGGBB") so that the
 * model stays Gson-friendly; the getters parse them, and the drawables and colour lists are built
 * on each call.
 */
public class ColorSchema {

    public static final String TAG = ColorSchema.class.getSimpleName();

    private static final int DEFAULT_BG_PRIMARY = Color.WHITE;
    private static final int DEFAULT_BG_SECONDARY = Color.WHITE;
    private static final int DEFAULT_FONT_PRIMARY = Color.BLACK;
    private static final int DEFAULT_FONT_SECONDARY = 0xFF333333;
    private static final int DEFAULT_FONT_NAVIGATION = Color.BLACK;

    private String bgPrimary;
    private String bgSecondary;
    private String fontPrimary;
    private String fontSecondary;
    private String fontNavigation;
    private String buttonPressed;

    public int getBgPrimary() {
        return parse(bgPrimary, DEFAULT_BG_PRIMARY);
    }

    public int getBgSecondary() {
        return parse(bgSecondary, DEFAULT_BG_SECONDARY);
    }

    public int getFontPrimary() {
        return parse(fontPrimary, DEFAULT_FONT_PRIMARY);
    }

    public int getFontSecondary() {
        return parse(fontSecondary, DEFAULT_FONT_SECONDARY);
    }

    /**
     * @return the secondary font colour as a CSS colour "#RRGGBB" (alpha dropped), for HTML content
     */
    public String getFontSecondaryString() {
        return String.format("#%06X", 0xFFFFFF & getFontSecondary());
    }

    public int getFontNavigation() {
        return parse(fontNavigation, DEFAULT_FONT_NAVIGATION);
    }

    /**
     * @return the pressed-button colour; without one in the export, the primary background made
     * darker
     */
    public int getButtonPressed() {
        return parse(buttonPressed, Helper.darkerColor(getBgPrimary()));
    }

    /**
     * Button background: the pressed colour while pressed or focused, the primary background
     * otherwise.
     */
    public Drawable getButtonSelector() {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getButtonPressed()));
        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(getButtonPressed()));
        // the empty state set matches everything, so it must be the last one
        selector.addState(new int[]{}, new ColorDrawable(getBgPrimary()));
        return selector;
    }

    /**
     * Text colours of a toggle: the primary font on the selected (primary-coloured) background,
     * the secondary font otherwise.
     */
    public ColorStateList getPrimaryTextSelector() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{getFontPrimary(), getFontPrimary(), getFontSecondary()};
        return new ColorStateList(states, colors);
    }

    /**
     * @return true when every channel of the colour is at least 0xF0 (white or nearly white)
     */
    public static boolean isWhite(int color) {
        return Color.red(color) >= 0xF0 && Color.green(color) >= 0xF0 && Color.blue(color) >= 0xF0;
    }

    /**
     * @return a mutated copy of the drawable resource tinted with the colour (SRC_ATOP), so the
     * shared resource drawable is left untouched
     */
    @SuppressWarnings("deprecation")
    public static Drawable changeDrawableColor(Context context, int drawableRes, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    private static int parse(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            AdamLog.w(TAG, "invalid colour " + value);
            return fallback;
        }
    }
}
