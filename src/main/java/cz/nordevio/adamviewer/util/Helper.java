/*
 * Static helpers that derive theme colors from the app's color schema and apply them to Android
 * views, plus bitmap scaling, Base64 conversion and PNG file writing. The color methods unpack the
 * RGB bytes of an ARGB int and rebuild the color with Color.rgb or Color.argb, so the input alpha
 * is dropped unless stated. The selector builders pair a base color with darkerColor for the
 * pressed and focused looks. The RatingBar methods read the schema through the AdamApp singleton,
 * so its MobileApps config must be loaded before they are called. The layout alpha methods walk a
 * view tree and change leaf views in place.
 */
package cz.nordevio.adamviewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.model.MobileApps;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helper {

    /**
     * Fallback used by getAppColor when the schema has no primary background color.
     */
    private static final String DEFAULT_COLOR = "#ffffff";

    /**
     * Vytvorenie selectoru pre button
     *
     * @param c     kontext
     * @param color barva tlacitka
     */
    public static StateListDrawable createButtonSelector(Context c, int color) {
        // mutate() gives this drawable its own state, so setting its color does not recolor other
        // drawables loaded from the same resource. The cast requires adam_button to be a shape
        // drawable.
        Drawable pressed = c.getResources().getDrawable(R.drawable.adam_button).mutate();
        ((GradientDrawable) pressed).setColor(Helper.darkerColor(color));

        Drawable normal = c.getResources().getDrawable(R.drawable.adam_button).mutate();
        ((GradientDrawable) normal).setColor(color);

        // Vytvorenie selectoru
        StateListDrawable states = new StateListDrawable();
        // States are matched in order, so pressed and focused both show the darker fill, and the
        // empty state set must stay last as the catch-all.
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {android.R.attr.state_focused}, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }

    public static StateListDrawable createRadioButtonSelector(Context c, int color) {
        // The two pressed variants use darkerColor, so a pressed radio button looks darker than
        // its resting state in both the checked and the unchecked art.
        Drawable pressed_checked = ColorSchema.changeDrawableColor(c, R.drawable.radiobutton,Helper.darkerColor(color));
        Drawable normal_checked = ColorSchema.changeDrawableColor(c, R.drawable.radiobutton,color);
        Drawable normal_unchecked = ColorSchema.changeDrawableColor(c, R.drawable.radiobutton_unchecked,color);
        Drawable pressed_unchecked = ColorSchema.changeDrawableColor(c, R.drawable.radiobutton_unchecked,Helper.darkerColor(color));

        StateListDrawable states = new StateListDrawable();
        // States are matched top-down: a pressed button shows the darker art of its checked state,
        // and the empty state set stays last as the fallback.
        states.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, pressed_checked);
        states.addState(new int[] {android.R.attr.state_checked}, normal_checked);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed_unchecked);
        states.addState(new int[] {}, normal_unchecked);
        return states;
    }

    /**
     * Funkcia zo vstupnej farby zdobrazni ju o danu hodnotu
     *
     * @param color
     */
    public static int darkerColor(int color) {
        // The shifts and masks pull out the red, green and blue bytes. The alpha byte is ignored
        // and the result is fully opaque.
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        int colorka = (r + g + b) / 3;

        int okolik = 40;
        // For very dark colors (average below 25) the step turns negative, so each channel gains
        // 26 instead. Black gives rgb(26,26,26). Otherwise 40 is taken off and each channel is
        // floored at 0, so 0x336699 (51,102,153, average 102) gives (11,62,113).
        if(colorka < 25) {
            okolik = -26;
        }

        if(r-okolik > 0) r -= okolik;
        else r = 0;
        if(g-okolik > 0) g -= okolik;
        else g = 0;
        if(b-okolik > 0) b -= okolik;
        else b = 0;

        return Color.rgb(r, g, b);
    }

    /**
     * Funkcia zo vstupnej farby zesvetli danu farbu o 60 odtieňov
     * @param color
     * @return
     */
    public static int lighterColor(int color){
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        int okolik = 60;

        // Adds 60 to each channel and caps it at 255. For example, a red value of 200 becomes 255,
        // and 100 becomes 160.
        if(r+okolik < 255) r += okolik;
        else r = 255;
        if(g+okolik < 255) g += okolik;
        else g = 255;
        if(b+okolik < 255) b += okolik;
        else b = 255;

        return Color.rgb(r, g, b);
    }

    /**
     * Funkcia zmeni alpha pre danu farbu
     *
     * @param color farba
     * @param alpha hodnota alhpa 0 - 255
     * @return
     */
    public static int alphaColor(int color, int alpha){
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        // Keeps the RGB bytes and replaces the alpha with the given value. The value is not
        // clamped, so it should stay between 0 and 255.
        return Color.argb(alpha, r, g, b);
    }

    public static int grayscaleColor(int color){
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        // The plain mean of the three channels is the gray level, with integer division. (255,0,0)
        // gives 85.
        int avg = (r + g + b) / 3;

        return Color.rgb(avg, avg, avg);
    }

    public static int grayscaleOneColor(int color){
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        int avg = (r + g + b) / 3;

        // Returns only the gray level from 0 to 255, not a packed color.
        return avg;
    }

    public static int averageColor(int color, int color2){
        return averageColor(color, color2, 0.5f);
    }

    /**
     * Funkcia spocita vazeny priemer daných dvoch farieb pre RGB zlozku.
     *
     * @param color - primarna farba
     * @param color2 - druha vstupna farba
     * @param ratio - podiel primarnej farby (0.5, 0.2, 0.8 ...)
     * @return
     */
    public static int averageColor(int color, int color2, float ratio){
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >>  8) & 0xFF;
        int b2 = (color2 >>  0) & 0xFF;

        float invRatio = 1.0f - ratio;
        // Each channel is ratio * first + (1 - ratio) * second, truncated to an int. With ratio
        // 0.2, red values of 200 and 100 give 40 + 80 = 120. The ratio should stay between 0 and 1
        // so that channels stay in range.
        int avg = Color.rgb((int)(r * ratio + r2 * invRatio), (int)(g * ratio + g2 * invRatio), (int)(b * ratio + b2 * invRatio));

        return avg;
    }

    /**
     * Funckia vrati primarnu farbu aplikacie ( konfiguracka )
     *
     * @param app
     * @return
     */
    public static int getAppColor(MobileApps app){
        ColorSchema color = app.getConfig().getColorSchema();
        int appColor = color.getBgPrimary();
        // A value of 0 is read as "not set" and falls back to white. This means a fully
        // transparent black primary color is also replaced by white.
        if(appColor == 0){
            appColor = Color.parseColor(DEFAULT_COLOR);
        }
        return appColor;
    }

    /**
     * Funckia pro nastavení barev RatingBara podle barevného schématu
     * @param v - instance RatingBar
     */
    public static void setTransparent(RatingBar v){
        int bgSecondaryColor = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgSecondary();
        int r = (bgSecondaryColor >> 16) & 0xFF;
        int g = (bgSecondaryColor >>  8) & 0xFF;
        int b = (bgSecondaryColor >>  0) & 0xFF;

        int a = 255;

        int fontSecondaryColor = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondary();
        int font_r = (fontSecondaryColor >> 16) & 0xFF;
        int font_g = (fontSecondaryColor >>  8) & 0xFF;
        int font_b = (fontSecondaryColor >>  0) & 0xFF;
        // A channel sum above 690 (average above 230) marks a near-white background. In that case
        // the stars get the midpoint between the secondary font color and white. Otherwise, if the
        // font color is near white, the midpoint of background and font is used, and if neither is
        // near white the stars are white.
        if((r + g + b) > 690){
            r = (font_r + 255) / 2;
            g = (font_g + 255) / 2;
            b = (font_b + 255) / 2;
        }
        else{
            if((font_r + font_g + font_b) > 690){
                r = (r + font_r) / 2;
                g = (g + font_g) / 2;
                b = (b + font_b) / 2;
            }
            else{
                r = 255;
                g = 255;
                b = 255;
            }
        }
        // The cast requires the progress drawable to be a LayerDrawable with at least three
        // layers. Layers 0 and 2 get the derived color and layer 1 gets the primary font color,
        // all applied with SRC_ATOP so that only the star shapes are tinted.
        LayerDrawable stars = (LayerDrawable) v.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.argb(a, r, g, b), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(Color.argb(a, r, g, b), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Funckia pro nastavení barvy RatingBara podle barevného schématu
     * @param v - instance RatingBar
     */
    public static void setNoTransparent(RatingBar v){
        int bgSecondaryColor = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgSecondary();
        int r = (bgSecondaryColor >> 16) & 0xFF;
        int g = (bgSecondaryColor >>  8) & 0xFF;
        int b = (bgSecondaryColor >>  0) & 0xFF;

        int fontSecondaryColor = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondary();
        int font_r = (fontSecondaryColor >> 16) & 0xFF;
        int font_g = (fontSecondaryColor >>  8) & 0xFF;
        int font_b = (fontSecondaryColor >>  0) & 0xFF;
        if((r + g + b) > 690){
            r = (font_r + 255) / 2;
            g = (font_g + 255) / 2;
            b = (font_b + 255) / 2;
        }
        else{
            if((font_r + font_g + font_b) > 690){
                r = (r + font_r) / 2;
                g = (g + font_g) / 2;
                b = (b + font_b) / 2;
            }
        }
        LayerDrawable stars = (LayerDrawable) v.getProgressDrawable();
        // Only layer 2 is recolored here, with the schema's secondary font color. Layers 0 and 1
        // keep whatever filters they already have.
        stars.getDrawable(2).setColorFilter(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondary(), PorterDuff.Mode.SRC_ATOP);
    }
    /**
     * Funckia pro nastavení plného krytí RatingBara
     * @param v - instance RatingBar
     */
    public static void setNoTransparentLayout(RatingBar v){
        // RatingBar is not a ViewGroup, so this overload ends in setTransparent(View, int) on the
        // bar itself.
        setTransparentLayout(v, 255);
    }

    /**
     * Funckia pro nastavení částečného krytí View a jeho potomků
     * @param v - instance View
     */
    public static void setTransparentLayout(View v){
        // An alpha of 60 makes a view partly see-through, while 255 (in setNoTransparentLayout)
        // restores full opacity.
        setTransparentLayout(v, 60);
    }

    /**
     * Funckia pro nastavení plného krytí View a jeho potomků
     * @param v - instance View
     */
    public static void setNoTransparentLayout(View v){
        setTransparentLayout(v, 255);
    }

    /**
     * Funckia pro nastavení krytí View a rekurzivně všech jeho potomků
     * @param v - instance View
     */
    public static void setTransparentLayout(View v, int alpha){

        // Only leaf views are changed: a ViewGroup's own background keeps its alpha, and only its
        // children are visited, recursively.
        if(v instanceof ViewGroup) {
            ViewGroup l = (ViewGroup) v;
            for(int i = 0; i < l.getChildCount(); i++) {
                setTransparentLayout(l.getChildAt(i), alpha);
            }
        }
        else{
            setTransparent(v, alpha);
        }
    }
    /**
     * Funkcia pro nastavení transparency View a jeho background
     * @param v
     * @param alpha
     */
    public static void setTransparent(View v, int alpha){

        // A null view is skipped. The background and the ImageView drawable take the exact alpha
        // passed in, and they are changed in place.
        if(v != null){
            if(v.getBackground() != null){
                v.getBackground().setAlpha(alpha);
            }
            if(v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                if(iv.getDrawable() != null){
                    iv.getDrawable().setAlpha(alpha);
                }
            }
            if(v instanceof TextView) {
                TextView iv = (TextView) v;

                // Text uses just two alpha levels: fully opaque for 255, and 0x60 (96) for any
                // other value.
                int white = 0xFF000000;
                if(alpha != 255) white = 0x60000000;
                int color=iv.getTextColors().getDefaultColor();
                // Drops the first two hex digits (the alpha byte), and the mask below keeps only
                // the RGB bits. For example, text color 0xFF336699 with alpha 60 becomes
                // 0x60336699. Adding the alpha works like a bitwise OR because the bits do not
                // overlap.
                String colorStr = Integer.toHexString(color);
                colorStr = "#" + colorStr.substring(2,colorStr.length());
                color = Color.parseColor(colorStr);

                iv.setTextColor(white + (color & 0xFFFFFF));
            }
        }
    }

    public static Bitmap shrinkmethod(String file,int width,int height){

        BitmapFactory.Options bitopt=new BitmapFactory.Options();
        // The first decode reads only the image dimensions into bitopt and allocates no pixels.
        bitopt.inJustDecodeBounds = true;
        Bitmap bit= BitmapFactory.decodeFile(file, bitopt);

        // The sample size is the larger of the rounded-up height and width ratios. A 4000x3000
        // file decoded for 1000x1000 gives h=3 and w=4, so it uses 4. If the image already fits,
        // the default sample size is kept.
        int h = (int) Math.ceil(bitopt.outHeight / (float)height);
        int w = (int) Math.ceil(bitopt.outWidth / (float)width);

        if (h > 1 || w > 1) {
            if (h > w) {
                bitopt.inSampleSize = h;
            } else {
                bitopt.inSampleSize = w;
            }
        }
        // The flag must be reset, or the second decode would again return no pixels.
        bitopt.inJustDecodeBounds = false;
        bit = BitmapFactory.decodeFile(file, bitopt);

        return bit;
    }

    public static String bitmabToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The Base64 string uses
        // DEFAULT flags, which insert line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream .toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static Bitmap base64ToBitmap(String bitmapBase64){
        byte[] byteArray = Base64.decode(bitmapBase64, Base64.DEFAULT);
        // BitmapFactory returns null when the decoded bytes are not a supported image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        return bitmap;
    }

    public static void writeObjectToFile(Bitmap obj, String filePath){

        FileOutputStream out = null;
        try {
            // Any failure while opening or compressing is only printed, not thrown, so callers
            // cannot tell whether the file was written. The stream is closed in finally whether or
            // not writing succeeded.
            out = new FileOutputStream(filePath);
            obj.compress(Bitmap.CompressFormat.PNG, 90, out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
