package com.aldaza.tert.models;

/**
 * A feedback message sent to the backend; category is one of the spinner's labels.
 */
public class Feedback {

    private final String title;
    private final String description;
    private final String category;

    /**
     * Values are kept as given. The category must be the spinner label text itself, and nulls pass
     * through.
     */
    public Feedback(String title, String description, String category) {
        this.title = title;
        this.description = description;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }
}
