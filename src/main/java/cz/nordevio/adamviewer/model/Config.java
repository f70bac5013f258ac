package cz.nordevio.adamviewer.model;

/**
 * App-wide settings of the export: navigation style, colours, logo and background image.
 */
public class Config {

    private String navigation;
    private String logo;
    private boolean bgShow;
    private String bgImg;
    private ColorSchema colorSchema;

    public String getNavigation() {
        return navigation == null ? "" : navigation;
    }

    /**
     * @return the logo URL, "" when the app has no logo
     */
    public String getLogo() {
        return logo == null ? "" : logo;
    }

    public boolean isBgShow() {
        return bgShow;
    }

    /**
     * @return the background image URL, "" when there is none
     */
    public String getBgImg() {
        return bgImg == null ? "" : bgImg;
    }

    public ColorSchema getColorSchema() {
        if (colorSchema == null) {
            colorSchema = new ColorSchema();
        }
        return colorSchema;
    }
}
