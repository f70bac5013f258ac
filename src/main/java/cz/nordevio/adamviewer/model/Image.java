package cz.nordevio.adamviewer.model;

/**
 * An image in three renditions. A missing rendition falls back to the nearest one present.
 */
public class Image {

    private Size small;
    private Size medium;
    private Size full;

    public Size getSmall() {
        return first(small, medium, full);
    }

    public Size getMedium() {
        return first(medium, full, small);
    }

    public Size getFull() {
        return first(full, medium, small);
    }

    private static Size first(Size a, Size b, Size c) {
        if (a != null) {
            return a;
        }
        if (b != null) {
            return b;
        }
        if (c != null) {
            return c;
        }
        return new Size();
    }

    /**
     * One rendition: URL and pixel height.
     */
    public static class Size {

        private String url;
        private int height;

        public String getUrl() {
            return url == null ? "" : url;
        }

        public int getHeight() {
            return height;
        }
    }
}
