package cz.nordevio.adamviewer.model;

/**
 * A banner image of a page tab, optionally linking to a web page.
 */
public class Banner {

    private String url;
    private String link;
    private int width;
    private int height;

    public String getUrl() {
        return url == null ? "" : url;
    }

    /**
     * @return the target web page, "" when the banner is not a link
     */
    public String getLink() {
        return link == null ? "" : link;
    }

    /**
     * @return the image width in px, at least 1 (it is used as a divisor)
     */
    public int getWidth() {
        return width > 0 ? width : 1;
    }

    public int getHeight() {
        return height;
    }
}
