package cz.nordevio.adamviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat tab: sections of messages, each message with its replies. The flags say which parts of
 * a new message the user may fill and whether replies are allowed.
 */
public class Chat {

    private int id;
    private String key;
    private boolean treeSection;
    private boolean photo;
    private boolean reply;
    private boolean title;
    private boolean nickname;
    private List<Section> sections;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    /**
     * @return true when the chat first lists its sections; false opens the first section directly
     */
    public boolean isTreeSection() {
        return treeSection;
    }

    public boolean isPhoto() {
        return photo;
    }

    public boolean isReply() {
        return reply;
    }

    public boolean isTitle() {
        return title;
    }

    public boolean isNickname() {
        return nickname;
    }

    public List<Section> getSections() {
        if (sections == null) {
            sections = new ArrayList<Section>();
        }
        return sections;
    }

    public static class Section {

        private int id;
        private String name;
        private List<Message> messages;

        public int getId() {
            return id;
        }

        public String getName() {
            return name == null ? "" : name;
        }

        public List<Message> getMessages() {
            if (messages == null) {
                messages = new ArrayList<Message>();
            }
            return messages;
        }
    }

    public static class Message {

        private int id;
        private String nickname;
        private String title;
        private String content;
        private String photo;
        private String date;
        private List<Message> messages;

        public int getId() {
            return id;
        }

        public String getNickname() {
            return nickname == null ? "" : nickname;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public String getContent() {
            return content == null ? "" : content;
        }

        /**
         * @return the photo URL, "" when the message has no photo
         */
        public String getPhoto() {
            return photo == null ? "" : photo;
        }

        /**
         * @return the posting time as sent by the backend ("yyyy-MM-dd HH:mm:ss")
         */
        public String getDate() {
            return date == null ? "" : date;
        }

        /**
         * @return the replies, oldest first
         */
        public List<Message> getMessages() {
            if (messages == null) {
                messages = new ArrayList<Message>();
            }
            return messages;
        }
    }
}
