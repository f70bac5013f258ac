package cz.nordevio.adamviewer.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A table reservation. Its params are built from the fields.
 */
public class ReservationRequest {

    /** Date format the backend accepts. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private int id;
    private String key;
    private String name;
    private String phone;
    private String email;
    private String note;
    private Date date;
    private int seats;
    private boolean smoker;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public void setSmoker(boolean smoker) {
        this.smoker = smoker;
    }

    /**
     * @return name, phone, email, note, date ("yyyy-MM-dd HH:mm"), seats and smoker ("1"/"0")
     */
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("phone", phone);
        params.put("email", email);
        params.put("note", note);
        params.put("date", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date));
        params.put("seats", Integer.toString(seats));
        params.put("smoker", smoker ? "1" : "0");
        return params;
    }
}
