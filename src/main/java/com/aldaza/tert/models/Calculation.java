/*
 * Base for stored grade calculations. It holds a title, the computed totals and GPA, creation and
 * last-sync times, and ids, and defines how these go into a Parcel and a Jackson map. Subclasses
 * fill the package-private totals in computeStats and append their own data to the parcel after
 * the base fields. Equality looks only at the title and the computed numbers, not at ids, dates or
 * the deleted flag.
 */
package com.aldaza.tert.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldaza.tert.TextUtils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class Calculation implements Parcelable {
    @JsonAlias("save_as")
    private String title;
    /**
     * Accepts either key when read from a map, so both GPA and CGPA documents fill this one field.
     */
    @JsonAlias({"gpa", "cgpa"})
    float gpa;
    @JsonAlias("units_taken")
    int totalUnits;
    @JsonAlias("grades_passed")
    float totalGradesPassed;
    @JsonAlias("grades_taken")
    float totalGradesTaken;
    private GregorianCalendar created;
    private GregorianCalendar lastSynced;
    @JsonAlias("mobile_id")
    private String id;
    @JsonAlias("_id")
    private String syncId;
    private boolean deleted;


    Calculation() {
        created = new GregorianCalendar();
        lastSynced = new GregorianCalendar();
        // lastSynced starts at epoch 0, while created starts at the current time.
        lastSynced.setTimeInMillis(0);
    }

    /**
     * Reads in exactly the order writeToParcel writes: title, created, lastSynced, gpa, units,
     * grades passed, grades taken. Any change to one must be mirrored in the other. Only these
     * fields travel in the parcel.
     */
    public Calculation(Parcel in) {
        title = in.readString();

        created = new GregorianCalendar();
        created.setTimeInMillis(in.readLong());

        lastSynced = new GregorianCalendar();
        lastSynced.setTimeInMillis(in.readLong());

        gpa = in.readFloat();
        totalUnits = in.readInt();
        totalGradesPassed = in.readFloat();
        totalGradesTaken = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        writeDate(dest, created);
        writeDate(dest, lastSynced);
        dest.writeFloat(gpa);
        dest.writeInt(totalUnits);
        dest.writeFloat(totalGradesPassed);
        dest.writeFloat(totalGradesTaken);

    }

    private void writeDate(Parcel dest, GregorianCalendar date) {
        // Dates are stored as epoch milliseconds, so the calendar's time zone is not kept and the
        // reader rebuilds the calendar in its default zone.
        dest.writeLong(date.getTimeInMillis());
    }

    public Calculation(String title) {
        this.title = title;
        this.created = new GregorianCalendar();
        lastSynced = new GregorianCalendar();
        lastSynced.setTimeInMillis(0);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getGpa() {
        return gpa;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public float getTotalGradesTaken() {
        return totalGradesTaken;
    }

    public float getTotalGradesPassed() {
        return totalGradesPassed;
    }

    abstract void computeStats();

    public Date getCreated() {
        // Calendar.getTime returns a new Date on each call.
        return created.getTime();
    }

    public void setCreated(Date created) {
        // A fresh calendar is built each time, so only the Date's millisecond value is kept, not
        // the Date object.
        this.created = new GregorianCalendar();
        this.created.setTime(created);
    }

    public Date getLastSynced() {
        return lastSynced.getTime();
    }

    public void setLastSynced(Date lastSynced) {
        this.lastSynced = new GregorianCalendar();
        this.lastSynced.setTime(lastSynced);
    }

    public Map<String, Object> toDocumentProps() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Converts the bean properties to a map. Unlike the subclass versions, no "type" entry is
        // added.
        return mapper.convertValue(this, HashMap.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Calculation) {
            Calculation other = (Calculation) obj;
            // Floats are compared with ==, so values must match exactly; 3.5f and 3.5000002f are
            // unequal.
            return TextUtils.equals(title, other.title)
                    && gpa == other.gpa
                    && totalUnits == other.totalUnits
                    && totalGradesTaken == other.totalGradesTaken
                    && totalGradesPassed == other.totalGradesPassed;
        }

        return false;
    }

    /**
     * Built from fields that equals compares exactly, so equal calculations hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(title, totalUnits);
    }
}
