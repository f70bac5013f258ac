package cz.nordevio.adamviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the app. Its type decides which of the content fields is filled: pages and banners
 * (page), contact, contents (html), reservation, photos (photo), order, form, link, html (webview)
 * or chat.
 */
public class Tab {

    private int id;
    private String name;
    private Type type;
    private Config config;
    private List<Page> pageList;
    private List<Banner> bannerList;
    private Contact contact;
    private List<Content> contentList;
    private List<Image> photoList;
    private Order order;
    private Form form;
    private Reservation reservation;
    private Chat chat;
    private String link;
    private String html;
    private List<Tab> tabs;

    public int getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public Type getType() {
        if (type == null) {
            type = new Type();
        }
        return type;
    }

    public Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    public List<Page> getPageList() {
        if (pageList == null) {
            pageList = new ArrayList<Page>();
        }
        return pageList;
    }

    public List<Banner> getBannerList() {
        if (bannerList == null) {
            bannerList = new ArrayList<Banner>();
        }
        return bannerList;
    }

    public Contact getContact() {
        if (contact == null) {
            contact = new Contact();
        }
        return contact;
    }

    public List<Content> getContentList() {
        if (contentList == null) {
            contentList = new ArrayList<Content>();
        }
        return contentList;
    }

    public List<Image> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<Image>();
        }
        return photoList;
    }

    public Order getOrder() {
        return order;
    }

    public Form getForm() {
        return form;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * @return the URL of a link tab (a web page or an audio stream), "" when none
     */
    public String getLink() {
        return link == null ? "" : link;
    }

    /**
     * @return the HTML of a webview tab, "" when none
     */
    public String getHtml() {
        return html == null ? "" : html;
    }

    /**
     * @return the sub-tabs of a multitab, empty for a plain tab
     */
    public List<Tab> getTabs() {
        if (tabs == null) {
            tabs = new ArrayList<Tab>();
        }
        return tabs;
    }

    /**
     * Kind of the tab and its icon.
     */
    public static class Type {

        public enum Name {
            page, contact, html, reservation, photo, order, form, link, webview, chat
        }

        private Name name;
        private Image icon;

        /**
         * @return the tab kind, null when the export names a kind this app does not know
         */
        public Name getName() {
            return name;
        }

        public Image getIcon() {
            if (icon == null) {
                icon = new Image();
            }
            return icon;
        }
    }

    /**
     * Display settings of a page tab.
     */
    public static class Config {

        public enum Display {
            list, image_list, modern_list, blog
        }

        public enum ShowTime {
            no, date, time, date_time
        }

        private Display display;
        private ShowTime showTime;
        private boolean calendar;

        public Display getDisplay() {
            return display == null ? Display.list : display;
        }

        public ShowTime getShowTime() {
            return showTime == null ? ShowTime.no : showTime;
        }

        /**
         * @return true when the page detail offers "add to calendar"
         */
        public boolean isCalendar() {
            return calendar;
        }
    }
}
