/*
 * Converts server timestamps in "yyyy-MM-dd HH:mm:ss" form into short display strings, formats
 * Date values for display or for the server, picks an image URL for a page, and sizes an ImageView
 * to the screen width. Each formatter is created per call and uses the default locale and time
 * zone. When a string fails to parse, the input is returned unchanged. resizeImageToFullscreen
 * gets the screen size from getScreenDimensions.
 */
package cz.nordevio.adamviewer.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.widget.ImageView;

import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.model.Image;
import cz.nordevio.adamviewer.model.Page;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generic utility functions.
 *
 */
public class Utils {

	/**
	 * Function for getting a specific date format.
	 */
	public static String getDate(String date) {
                // The output pattern "d.M.yyyy" drops the leading zeros of the day and month. If
                // parsing fails, the original string is returned as it was.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newFormat = new SimpleDateFormat("d.M.yyyy");
		try {
			Date d = sdf.parse(date);
                        date = newFormat.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
    /**
     * Function for getting a specific date format.
     */
    public static String getDate(Date datum) {
        SimpleDateFormat newFormat = new SimpleDateFormat("d.M.yyyy");
        return newFormat.format(datum);
    }
	
	public static String getTime(Date d) {
        SimpleDateFormat newFormat = new SimpleDateFormat("HH:mm");
        return newFormat.format(d);
    }

	public static String getTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       
        // "H:mm" leaves the hour without a leading zero, unlike the "HH:mm" used by getTime(Date).
        SimpleDateFormat newFormat = new SimpleDateFormat("H:mm");
        try {
            Date d = sdf.parse(date);
            date = newFormat.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

	public static String getDateTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The output puts the time first, then the date.
        SimpleDateFormat newFormat = new SimpleDateFormat("HH:mm d.M.yyyy");
        try {
            Date d = sdf.parse(date);
            date = newFormat.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
    
    /**
     * Function to format date to format, which accepts server.
     */
    public static String formatServerDate(Date date) {
    	// The server format is precise to the minute, with no seconds.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    public enum ImageSize {
        small, medium, full
    }
    /**
     * Funkcia vrati spravnu URL obrazka.
     */
    public static String getImageUrl(Page page, ImageSize imageSize) {
        String imgUrl;
        
        // A non-empty img_url takes priority and is returned trimmed, so a string of only spaces
        // comes back as an empty string. When img_url is empty, the URL comes from the page's
        // Image, and a missing Image gives null.
        if (page.getImg_url().equals(""))
		{
			Image i = page.getImage();
			if (null != i)
			{
                switch(imageSize) {
                    case small:
                        return i.getSmall().getUrl();
                    case medium:
                        return i.getMedium().getUrl();
                    case full:
                        // Full images taller than 2000 px fall back to the medium variant.
                        if(i.getFull().getHeight() > 2000) {
                            return i.getMedium().getUrl();
                        } else {
                            return i.getFull().getUrl();
                        }
                }
			}
			imgUrl = null;
		}
		else
		{
			imgUrl = page.getImg_url().trim();
		}
        return imgUrl;
    }
    
    public static void resizeImageToFullscreen(BaseFragmentActivity a, ImageView iv, Bitmap b){
        Point size = getScreenDimensions(a);
        int screen_width = size.x;
        int y = size.y;

        int imgHeight = b.getHeight();
        int imgWidth = b.getWidth();

        // Scales the image to the screen width and keeps its aspect ratio. On a 1080-px-wide
        // screen, a 540x400 bitmap gets the ratio 2, so the view becomes 1080x800. The view must
        // already have layout params.
        float wRatio = (float)screen_width / (float)imgWidth;
        float newImgWidth = (float)screen_width;
        float newImgHeight = (float)imgHeight * wRatio;

        iv.getLayoutParams().height = (int)newImgHeight;
        iv.getLayoutParams().width = (int)newImgWidth;
        iv.invalidate();
    }

    public static Point getScreenDimensions(BaseFragmentActivity a){
        if(a.getWindowManager() != null) {
            Display display = a.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // Display.getSize exists from API 13 on. Older devices use getWidth and getHeight. The
            // method returns null when the activity has no window manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            return size;
        }
        else return null;
    }
}
