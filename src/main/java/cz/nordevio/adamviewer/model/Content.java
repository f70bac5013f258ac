package cz.nordevio.adamviewer.model;

/**
 * One block of a page detail or an html tab.
 */
public class Content {

    public enum Type {
        html, html_with_picture, image, text
    }

    private Type type;
    private String html;
    private String value;
    private Image image;

    /**
     * @return the block kind, null when the export names a kind this app does not know
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the HTML of an html / html_with_picture block
     */
    public String getHtml() {
        return html == null ? "" : html;
    }

    /**
     * @return the plain text of a text block
     */
    public String getValue() {
        return value == null ? "" : value;
    }

    /**
     * @return the image of an image block
     */
    public Image getImage() {
        if (image == null) {
            image = new Image();
        }
        return image;
    }
}
