/*
 * Names four calculation kinds, and toString returns the lowercase key given to each constant.
 */
package com.aldaza.tert.models;

public enum CalculationType {
    GPA("gpa"),
    CGPA("cgpa"),
    QCGPA("quick-cgpa"),
    QC("quick-calc");

    private final String name;

    CalculationType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
