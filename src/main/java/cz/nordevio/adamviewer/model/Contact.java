/*
 * Holds the five text fields of a contact card as read from the export, with no setters; each
 * getter returns "" for a missing field, so callers need no null checks.
 */
package cz.nordevio.adamviewer.model;

/**
 * The contact card of a contact tab. Every field may be empty.
 */
public class Contact {

    private String name;
    private String address;
    private String phone;
    private String email;
    private String web;

    public String getName() {
        return name == null ? "" : name;
    }

    public String getAddress() {
        return address == null ? "" : address;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public String getWeb() {
        return web == null ? "" : web;
    }
}
