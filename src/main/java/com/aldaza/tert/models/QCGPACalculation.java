/*
 * Combines several QuickCalculation entries into one cumulative figure. The three-argument
 * constructor copies the entries, and computeStats sums their grades taken, grades passed and
 * units, then divides passed by units to get the inherited gpa that getCgpa exposes. Instances
 * also travel through Android Parcels, which write the superclass state and then the entries, and
 * through Jackson maps tagged with a type key. Two instances are equal when the superclass check
 * passes and each entry collection contains the other.
 */
package com.aldaza.tert.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QCGPACalculation extends Calculation {

    @JsonAlias({"cgpa"})
    private float cgpa;

    /**
     * When converting from a map, Jackson also reads this collection from a gpas key.
     */
    @JsonAlias({"gpas"})
    private Collection<QuickCalculation> quickCalculations;
    /**
     * Assigned by the three-argument constructor. writeToParcel does not write it, so a copy
     * rebuilt from a Parcel holds null here.
     */
    private GradeSystem gradeSystem;

    //region Constructors

    protected QCGPACalculation(Parcel in) {
        // Reads the superclass state first, matching writeToParcel, then the entries as a typed
        // ArrayList.
        super(in);
        quickCalculations = in.createTypedArrayList(QuickCalculation.CREATOR);
    }

    public QCGPACalculation() {
    }

    public QCGPACalculation(String title, List<QuickCalculation> quickCalculations, GradeSystem gradeSystem) {
        super(title);
        // Copies the list so later changes to the caller's list don't shift the totals, which are
        // computed once, on the next line.
        this.quickCalculations = new ArrayList<>(quickCalculations);
        this.gradeSystem = gradeSystem;
        // Must run after the copy, since every sum iterates quickCalculations.
        computeStats();
    }

    public static QCGPACalculation fromDocumentProps(Map<String, Object> props) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.convertValue(props, QCGPACalculation.class);
    }

    //endregion

    //region override

    public static final Parcelable.Creator<QCGPACalculation> CREATOR = new Parcelable.Creator<QCGPACalculation>() {
        @Override
        public QCGPACalculation createFromParcel(Parcel in) {
            return new QCGPACalculation(in);
        }

        @Override
        public QCGPACalculation[] newArray(int size) {
            return new QCGPACalculation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Wraps the collection in an ArrayList because writeTypedList takes a List, while the
        // field is only a Collection.
        dest.writeTypedList(new ArrayList<>(quickCalculations));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //endregion

    @Override
    void computeStats() {
        // Order matters: all three sums must be set before computeGPA divides passed by units.
        totalGradesTaken = computeTotalGradesTaken();
        totalGradesPassed = computeTotalGradePassed();
        totalUnits = computeTotalUnitsTaken();
        // Example: entries with 14 passed over 4 units and 6 passed over 2 units give 20 / 6 ≈
        // 3.33. With no entries, the float division is 0 / 0, which yields NaN rather than an
        // exception.
        gpa = computeGPA();
    }

    private float computeTotalGradesTaken() {
        float totalGradesTaken = 0;
        for (QuickCalculation quickCalculation : quickCalculations) {
            // Each entry's totalGradesTaken is its grade system's top score times its units, as
            // QuickCalculation computes it.
            totalGradesTaken += quickCalculation.totalGradesTaken;
        }
        return totalGradesTaken;
    }

    private float computeTotalGradePassed() {
        float totalGradesPassed = 0;
        for (QuickCalculation quickCalculation : quickCalculations) {
            totalGradesPassed += quickCalculation.totalGradesPassed;
        }
        return totalGradesPassed;
    }


    private int computeTotalUnitsTaken() {
        int totalUnits = 0;
        for (QuickCalculation quickCalculation : quickCalculations) {
            totalUnits += quickCalculation.totalUnits;
        }
        return totalUnits;
    }

    public Collection<QuickCalculation> getQuickCalculations() {
        // Returns the held collection itself, not a copy; totals don't reflect changes made
        // through it until computeStats runs again.
        return quickCalculations;
    }

    /**
     * Returns the inherited gpa set by computeStats; the cgpa field is not read here.
     */
    public float getCgpa() {
        return gpa;
    }

    public void setCgpa(float cgpa) {
        this.gpa = cgpa;
    }

    private float computeGPA() {
        return totalGradesPassed / totalUnits;
    }

    @Override
    public Map<String, Object> toDocumentProps() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Jackson maps through public getters, so the entries appear under quickCalculations and
        // the figure under cgpa, alongside whatever Calculation exposes.
        HashMap<String, Object> props = objectMapper.convertValue(this, HashMap.class);
        props.put("type", QCGPACalculation.class.getSimpleName());
        return props;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof QCGPACalculation) {
            QCGPACalculation calculation = (QCGPACalculation) o;
            // Entry order is ignored and duplicates are not counted, because each collection only
            // has to contain the other. gradeSystem is not compared.
            return super.equals(o)
                    && quickCalculations.containsAll(calculation.quickCalculations)
                    && calculation.quickCalculations.containsAll(quickCalculations);
        }
        return false;
    }
}
