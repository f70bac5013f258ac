package cz.nordevio.adamviewer.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An article of a page tab.
 */
public class Page {

    /** Format of date_from in the export. */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String NICE_DATE_FORMAT = "d.M.yyyy HH:mm";

    private String title;
    private String subtitle;
    private String dateFrom;
    private String imgUrl;
    private Image image;
    private List<Content> contentList;

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    /**
     * @return the raw date_from text ("yyyy-MM-dd HH:mm:ss"), "" when the page has no date
     */
    public String getDateFrom() {
        return dateFrom == null ? "" : dateFrom;
    }

    /**
     * @return date_from as a Date, null when the page has no (valid) date
     */
    public Date getDateFromAsDate() {
        if (dateFrom == null || dateFrom.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(dateFrom.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return date_from for display ("d.M.yyyy HH:mm"), null when the page has no (valid) date
     */
    public String getDateFromMoreNice() {
        Date date = getDateFromAsDate();
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(NICE_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * @return a direct image URL that replaces the image renditions, "" when none
     */
    public String getImg_url() {
        return imgUrl == null ? "" : imgUrl;
    }

    /**
     * @return the page image, null when the page has none
     */
    public Image getImage() {
        return image;
    }

    public List<Content> getContentList() {
        if (contentList == null) {
            contentList = new ArrayList<Content>();
        }
        return contentList;
    }
}
