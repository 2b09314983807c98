/*
 * Combines several GPACalculation results into one cumulative figure. It sums their grades taken,
 * grades passed and units, then divides passed grades by units. It extends Calculation and appends
 * its list of GPA calculations to the parcel after the base fields. It converts to and from a
 * Jackson map tagged with a "type" entry naming this class. The cumulative value is kept in the
 * inherited gpa field and exposed as cgpa through getCgpa and setCgpa.
 */
package com.aldaza.tert.models;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CGPACalculation extends Calculation {

    @JsonAlias("cgpa")
    private float cgpa;

    @JsonAlias("chosen")
    private Collection<GPACalculation> gpaCalculations;

    public CGPACalculation() {
        super();
    }

    public CGPACalculation(String title, List<GPACalculation> gpaCalculations) {
        super(title);
        // Copies the caller's list, so later changes to it do not alter this calculation.
        // computeStats then fills the totals right away.
        this.gpaCalculations = new ArrayList<>(gpaCalculations);
        computeStats();
    }

    protected CGPACalculation(Parcel in) {
        super(in);
        // Reads the list after the base fields, matching writeToParcel. The totals come back from
        // the base parcel data rather than being recomputed.
        gpaCalculations = in.createTypedArrayList(GPACalculation.CREATOR);
    }

    public static final Creator<CGPACalculation> CREATOR = new Creator<CGPACalculation>() {
        @Override
        public CGPACalculation createFromParcel(Parcel in) {
            return new CGPACalculation(in);
        }

        @Override
        public CGPACalculation[] newArray(int size) {
            return new CGPACalculation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList needs a List, so the Collection is copied into an ArrayList first.
        dest.writeTypedList(new ArrayList<>(gpaCalculations));
    }

    public Collection<GPACalculation> getGpaCalculations() {
        return gpaCalculations;
    }

    @Override
    void computeStats() {
        totalGradesTaken = computeTotalGradesTaken();
        totalGradesPassed = computeTotalGradePassed();
        totalUnits = computeTotalUnitsTaken();
        // computeGPA reads the totals just assigned, so it must stay last. Example: two GPA
        // results with 30 passed over 10 units and 45 over 15 give 75 / 25 = 3.0.
        gpa = computeGPA();
    }

    private float computeTotalGradesTaken() {
        float totalGradesTaken = 0;
        for (GPACalculation gpaCalculation : gpaCalculations) {
            totalGradesTaken += gpaCalculation.totalGradesTaken;
        }
        return totalGradesTaken;
    }

    private float computeTotalGradePassed() {
        float totalGradesPassed = 0;
        for (GPACalculation gpaCalculation : gpaCalculations) {
            totalGradesPassed += gpaCalculation.totalGradesPassed;
        }
        return totalGradesPassed;
    }

    private int computeTotalUnitsTaken() {
        int totalUnits = 0;
        for (GPACalculation gpaCalculation : gpaCalculations) {
            totalUnits += gpaCalculation.totalUnits;
        }
        return totalUnits;
    }

    private float computeGPA() {
        return totalGradesPassed / totalUnits;
    }

    public static CGPACalculation fromDocumentProps(Map<String, Object> props) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Unknown keys are ignored, and the list can arrive under "chosen". Totals are taken from
        // the map's stored values, not recomputed.
        return mapper.convertValue(props, CGPACalculation.class);
    }

    public Map<String, Object> toDocumentProps() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Builds the map from the object's bean properties, then adds a "type" entry holding
        // "CGPACalculation".
        HashMap<String, Object> hashMap = mapper.convertValue(this, HashMap.class);
        hashMap.put("type", CGPACalculation.class.getSimpleName());
        return hashMap;
    }

    public boolean equals(Object obj) {
        if (obj instanceof CGPACalculation) {
            // containsAll ignores how often an item appears, so lists [a, a, b] and [a, b, b]
            // compare equal when the base fields match.
            CGPACalculation other = (CGPACalculation) obj;
            // containsAll in both directions, so neither side may hold a member the other lacks.
            return super.equals(obj) && gpaCalculations.containsAll(other.gpaCalculations)
                    && other.gpaCalculations.containsAll(gpaCalculations);
        }

        return false;
    }

    public float getCgpa() {
        return gpa;
    }

    public void setCgpa(float cgpa) {
        this.gpa = cgpa;
    }
}
