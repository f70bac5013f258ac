package cz.nordevio.adamviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A form tab: its items, the submit button text, and the text shown once a single-response form
 * has been sent.
 */
public class Form {

    private int id;
    private String key;
    private String name;
    private String submitButton;
    private String onlyOnceText;
    private boolean multiResponse;
    private List<Item> itemList;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getSubmitButton() {
        return submitButton == null ? "" : submitButton;
    }

    public String getOnlyOnceText() {
        return onlyOnceText == null ? "" : onlyOnceText;
    }

    /**
     * @return true when the form may be sent again; false locks it after the first answer
     */
    public boolean isMultiResponse() {
        return multiResponse;
    }

    public List<Item> getItemList() {
        if (itemList == null) {
            itemList = new ArrayList<Item>();
        }
        return itemList;
    }

    /**
     * One form field. Its value is posted as "i" + id.
     */
    public static class Item {

        /** in_line puts the label beside the input, new_line above it. */
        public enum Display {
            in_line, new_line
        }

        private int id;
        private String label;
        private boolean required;
        private Display display;
        private String value;
        private Type type;
        private List<Selection> selectionList;

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label == null ? "" : label;
        }

        public boolean isRequired() {
            return required;
        }

        public Display getDisplay() {
            return display == null ? Display.new_line : display;
        }

        /**
         * @return the current value (for a photo item, the path of the picked picture)
         */
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        /**
         * @return the choices of a radio or select item
         */
        public List<Selection> getSelectionList() {
            if (selectionList == null) {
                selectionList = new ArrayList<Selection>();
            }
            return selectionList;
        }
    }

    /**
     * The input kind of an item.
     */
    public static class Type {

        public enum HtmlType {
            title, description, text, textarea, url, email, number, date, time, radio, select, photo
        }

        private HtmlType htmlType;

        /**
         * @return the input kind, null when the export names one this app does not know
         */
        public HtmlType getHtmlType() {
            return htmlType;
        }
    }

    /**
     * A choice of a radio or select item; its id is the posted value.
     */
    public static class Selection {

        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name == null ? "" : name;
        }
    }
}
