/*
 * Holds one result given directly as a gpa and a unit count. computeStats turns those into totals:
 * grades passed is gpa times units, and grades taken is the grade system's top score times units.
 * QCGPACalculation sums these totals across its entries. An instance can be parcelled with its
 * GradeSystem nested inside, and converted to and from Jackson maps tagged with a type key.
 */
package com.aldaza.tert.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class QuickCalculation extends Calculation {

    GradeSystem gradeSystem;
    private int units;

    //region Constructors

    public QuickCalculation() {
    }

    /**
     * Read order must match writeToParcel: the superclass state, then gradeSystem, gpa, totalUnits.
     */
    private QuickCalculation(Parcel in) {
        super(in);
        // Passes GradeSystem's class loader so the nested parcelable's CREATOR can be found.
        gradeSystem = in.readParcelable(GradeSystem.class.getClassLoader());
        gpa = in.readFloat();
        totalUnits = in.readInt();
    }

    public QuickCalculation(GradeSystem gradeSystem) {
        // Leaves gpa and units at their defaults; no totals are computed here.
        this.gradeSystem = gradeSystem;
    }

    public QuickCalculation(String title, float gpa, int units, GradeSystem gradeSystem) {
        super(title);
        this.gpa = gpa;
        this.totalUnits = units;
        this.gradeSystem = gradeSystem;
        // Requires a non-null gradeSystem, since computeTotalGradesTaken calls getMaxGrade on it.
        computeStats();
    }

    public static QuickCalculation fromDocumentProps(Map<String, Object> props) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.convertValue(props, QuickCalculation.class);
    }

    //endregion

    //region Override

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Passes the same flags down to the nested GradeSystem.
        dest.writeParcelable(gradeSystem, flags);
        dest.writeFloat(gpa);
        dest.writeInt(totalUnits);
    }

    public static final Parcelable.Creator<QuickCalculation> CREATOR = new Parcelable.Creator<QuickCalculation>() {
        @Override
        public QuickCalculation createFromParcel(Parcel source) {
            return new QuickCalculation(source);
        }

        @Override
        public QuickCalculation[] newArray(int size) {
            return new QuickCalculation[size];
        }
    };

    //endregion

    @Override
    public void computeStats() {
        // Only the two grade totals are derived; gpa and totalUnits are inputs set beforehand.
        // Example: gpa 3.5 over 4 units with a top score of 5 gives 14 passed and 20 taken.
        totalGradesTaken = computeTotalGradesTaken();
        totalGradesPassed = computeTotalGradePassed();

    }

    private float computeTotalGradesTaken() {
        // An empty grade system has no maximum, so grades taken becomes 0 instead of throwing.
        if (gradeSystem.getMaxGrade() == null)
            return 0;

        return gradeSystem.getMaxGrade().score * totalUnits;
    }

    private float computeTotalGradePassed() {
        return gpa * totalUnits;
    }

    @Override
    public Map<String, Object> toDocumentProps() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Public getters shape the map, so the unit count appears under the key units, read from
        // totalUnits.
        HashMap<String, Object> props = objectMapper.convertValue(this, HashMap.class);
        props.put("type", QuickCalculation.class.getSimpleName());
        return props;
    }

    @Override
    public float getGpa() {
        return gpa;
    }

    public void setGpa(float gpa) {
        this.gpa = gpa;
    }

    /**
     * Reads the inherited totalUnits, the value the totals are built from.
     */
    public int getUnits() {
        return totalUnits;
    }

    public void setUnits(int units) {
        // The totals stay as last computed until computeStats runs again.
        totalUnits = units;
    }
}
