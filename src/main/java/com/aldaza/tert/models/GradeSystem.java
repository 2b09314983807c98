/*
 * Keeps a list of grade-to-score settings plus last-updated and last-synced timestamps, and moves
 * that state along three paths. An Android Parcel carries the timestamps as epoch millis followed
 * by the typed list. Jackson maps tagged with a type key serve document storage. Callers can also
 * edit and query the list directly. Lookups scan the list linearly by grade string, and
 * getMaxGrade picks the highest score. The list is copied on the way in and the public getter
 * returns a copy, so callers change the held list through addGradeSetting and removeGrade.
 */
package com.aldaza.tert.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GradeSystem implements Parcelable {

    /**
     * Starts at 0 epoch millis in the list constructor; the Parcel constructor restores it from a
     * long.
     */
    private GregorianCalendar lastUpdated;

    private GregorianCalendar lastSynced;

    /**
     * When converting from a map, Jackson also reads this list from a key named system.
     */
    @JsonAlias("system")
    private List<GradeSetting> gradeSettings;

    //region Constructors

    public GradeSystem(List<GradeSetting> gradeSettings) {
        // Copies the caller's list, so later changes to that list don't reach this system.
        this.setGradeSettings(gradeSettings);
        this.lastUpdated = new GregorianCalendar();
        this.lastUpdated.setTimeInMillis(0);
        this.lastSynced = new GregorianCalendar();
        this.lastSynced.setTimeInMillis(0);
    }

    /**
     * Starts with an empty list and both timestamps at 0 epoch millis.
     */
    public GradeSystem(){
        this(new ArrayList<>());
    }

    //endregion

    //region Getters/Setters

    private void setGradeSettings(List<GradeSetting> gradeSettings) {
        this.gradeSettings = new ArrayList<>(gradeSettings);
    }

    public List<GradeSetting> getGradeSettings() {
        // Shallow copy: adding or removing entries in the result leaves the held list alone, but
        // the GradeSetting objects are shared.
        return new ArrayList<>(gradeSettings);
    }

    public void addGradeSetting(String grade, float score) {
        // Appends without checking for an existing entry with the same grade; getGradingSetting
        // then returns the first match.
        gradeSettings.add(new GradeSetting(grade, score));
    }

    public Date getLastUpdated() {
        return lastUpdated.getTime();
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = new GregorianCalendar();
        this.lastUpdated.setTime(lastUpdated);
    }

    public Date getLastSynced() {
        return lastSynced.getTime();
    }

    public void setLastSynced(Date lastSynced) {
        this.lastSynced = new GregorianCalendar();
        this.lastSynced.setTime(lastSynced);
    }

    //endregion

    //region Methods

    public GradeSetting getGradingSetting(String grade) {
        // Case-sensitive linear scan where the first match wins. Example: with settings X=4 and
        // Y=3, asking for Z finds nothing and falls through to the placeholder below.
        for (GradeSetting setting : gradeSettings)
            if (setting.getGrade().equals(grade))
                return setting;
        // A miss returns a new placeholder with an empty grade and score 0 rather than null, so
        // callers can read it without a null check.
        return new GradeSetting("", 0);
    }

    /**
     * Returns the setting with the highest score, or null when the list is empty. Because the
     * comparison is strict, the earliest entry wins a tie. Example: X=4, Y=4, Z=3 gives X.
     */
    public GradeSetting getMaxGrade(){
        GradeSetting maxGradeSetting = null;
        if (gradeSettings.size() > 0) {
            maxGradeSetting = gradeSettings.get(0);
            for (GradeSetting gradeSetting : gradeSettings)
                if (maxGradeSetting != null && gradeSetting.score > maxGradeSetting.score)
                    maxGradeSetting = gradeSetting;
        }
        return maxGradeSetting;
    }

    public void removeGrade(String grade) {
        // Removes the first setting found for the grade. When nothing matches, remove is handed
        // the fresh placeholder from getGradingSetting instead.
        gradeSettings.remove(getGradingSetting(grade));
    }

    //endregion

    //region Parcelable Methods

    protected GradeSystem(Parcel in) {
        // Reads in the exact order writeToParcel writes: lastUpdated millis, lastSynced millis,
        // then the typed settings list. Changing one side without the other misreads every later
        // value.
        lastUpdated = new GregorianCalendar();
        lastUpdated.setTimeInMillis(in.readLong());

        lastSynced = new GregorianCalendar();
        lastSynced.setTimeInMillis(in.readLong());


        gradeSettings = in.createTypedArrayList(GradeSetting.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeDate(dest, this.lastUpdated);
        writeDate(dest, this.lastSynced);

        dest.writeTypedList(gradeSettings);
    }

    /**
     * Stores only epoch millis, so the calendar's time zone is not kept; the reader rebuilds each
     * calendar in the default zone.
     */
    private void writeDate(Parcel parcel, GregorianCalendar gregorianCalendar) {
        parcel.writeLong(gregorianCalendar.getTimeInMillis());
    }


    public static final Creator<GradeSystem> CREATOR = new Creator<GradeSystem>() {
        @Override
        public GradeSystem createFromParcel(Parcel in) {
            return new GradeSystem(in);
        }

        @Override
        public GradeSystem[] newArray(int size) {
            return new GradeSystem[size];
        }
    };

    //endregion

    public static GradeSystem fromDocumentProps(Map<String, Object> documentProps) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.convertValue(documentProps, GradeSystem.class);
    }

    public Map<String, Object> toDocumentProps() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Jackson maps through public getters, so the keys include gradeSettings, lastUpdated,
        // lastSynced and also maxGrade from getMaxGrade. By Jackson's default, the Dates become
        // epoch-millis numbers.
        HashMap<String, Object> props = objectMapper.convertValue(this, HashMap.class);
        // Tags the map with the class's simple name; fromDocumentProps skips this key as unknown.
        props.put("type", GradeSystem.class.getSimpleName());
        return props;
    }

    @Override
    public boolean equals(Object o) {
        // Only the settings are compared; timestamps and order are ignored. Because containsAll
        // checks membership, a list holding one setting twice equals a list holding it once.
        if (o instanceof GradeSystem) {
            GradeSystem system = (GradeSystem) o;
            // Each system must hold every setting of the other.
            return gradeSettings.containsAll(system.gradeSettings)
                    && system.gradeSettings.containsAll(gradeSettings);
        }
        return false;
    }
}
