package com.aldaza.tert.models;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in account: names, email and whether a PIN is set on the backend. The typed password
 * is kept in memory only; it is never written to the database or read from JSON.
 */
public class TertUser {

    /**
     * Profile colours, each dark enough to carry a white initial.
     */
    private static final int[] COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFF4511E, 0xFF00897B
    };

    @JsonAlias("first_name")
    private String firstName;

    @JsonAlias("last_name")
    private String lastName;

    @JsonAlias("username")
    private String userName;

    @JsonAlias("email")
    private String email;

    @JsonIgnore
    private String pwd;

    @JsonProperty("has_pin")
    private boolean hasPin;

    public TertUser() {
    }

    public static TertUser fromDocumentProps(Map<String, Object> props) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.convertValue(props, TertUser.class);
    }

    public Map<String, Object> toDocumentProps() {
        ObjectMapper mapper = new ObjectMapper();
        // JsonAlias affects reading only, so names are written under their field names, e.g.
        // "firstName". fromDocumentProps reads those back. pwd and getColor are ignored and never
        // written.
        HashMap<String, Object> props = mapper.convertValue(this, HashMap.class);
        // The type tag marks what kind of document these props are.
        props.put("type", TertUser.class.getSimpleName());
        return props;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public boolean hasPin() {
        return hasPin;
    }

    /**
     * A colour picked from the username (else email, else first name), so it stays the same for
     * the same user.
     */
    @JsonIgnore
    public int getColor() {
        // The fallback order matters: changing it changes the colour of existing users.
        String key = userName != null ? userName : email != null ? email : firstName;
        if (key == null) return COLORS[0];
        // floorMod keeps the index in 0..5 even for a negative hash. For example, a hash of -7
        // gives index 5 where % would give -1.
        return COLORS[Math.floorMod(key.hashCode(), COLORS.length)];
    }
}
