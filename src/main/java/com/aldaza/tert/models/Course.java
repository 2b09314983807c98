package com.aldaza.tert.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.Objects;

/**
 * One course of a GPA calculation: its title, credit unit and the grade earned. gradeId is the
 * grade's index in the grading system, kept for the grade spinner only.
 */
public class Course implements Parcelable {

    @JsonAlias("title")
    private String title;

    @JsonAlias("unit")
    private int unit;

    @JsonAlias("grade")
    private String grade;

    /**
     * It has no alias, and equals and hashCode leave it out.
     */
    private int gradeId;

    /**
     * The no-argument constructor is for JSON reading.
     */
    public Course() {
    }

    /**
     * gradeId starts at 0, the first grade of the grading system, until set.
     */
    public Course(String title, int unit, String grade) {
        this.title = title;
        this.unit = unit;
        this.grade = grade;
    }

    /**
     * The read order must match writeToParcel: title, unit, grade, gradeId.
     */
    protected Course(Parcel in) {
        title = in.readString();
        unit = in.readInt();
        grade = in.readString();
        gradeId = in.readInt();
    }

    /**
     * Lets courses travel inside intents and saved state.
     */
    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    @Override
    public int describeContents() {
        // A course holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(unit);
        dest.writeString(grade);
        dest.writeInt(gradeId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    /**
     * Title, unit and grade decide equality; gradeId is spinner state and is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Course) {
            Course other = (Course) obj;
            return Objects.equals(title, other.title)
                    && unit == other.unit
                    && Objects.equals(grade, other.grade);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals. Two courses that differ only in gradeId
        // are equal and share a hash, so a set keeps one of them.
        return Objects.hash(title, unit, grade);
    }
}
