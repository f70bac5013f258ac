package cz.nordevio.adamviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A reservation tab: contact phone, smoker choice and the opening hours per day.
 */
public class Reservation {

    private int id;
    private String key;
    private String phone;
    private boolean hasSmoker;
    private String successfulMessage;
    private List<AvailableDayTime> availableDayTimeList;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    /**
     * @return true when the venue has a smoker area, so the user may choose
     */
    public boolean hasSmoker() {
        return hasSmoker;
    }

    /**
     * @return the thank-you text shown after a successful reservation
     */
    public String getSuccessfulMessage() {
        return successfulMessage == null ? "" : successfulMessage;
    }

    public List<AvailableDayTime> getAvailableDayTimeList() {
        if (availableDayTimeList == null) {
            availableDayTimeList = new ArrayList<AvailableDayTime>();
        }
        return availableDayTimeList;
    }

    /**
     * Opening hours of one weekday.
     */
    public static class AvailableDayTime {

        private int day;
        private String from;
        private String to;

        /**
         * @return the weekday, 1 = Monday … 7 = Sunday
         */
        public int getDay() {
            return day;
        }

        /**
         * @return opening time "HH:mm"
         */
        public String getFrom() {
            return from == null ? "00:00" : from;
        }

        /**
         * @return closing time "HH:mm"
         */
        public String getTo() {
            return to == null ? "00:00" : to;
        }
    }
}
