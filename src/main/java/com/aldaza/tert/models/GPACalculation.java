/*
 * Computes a GPA from a list of courses graded under a GradeSystem. Each course's units weight
 * both the score of its grade and the system's maximum score, and the GPA is passed grade points
 * divided by units. The grade system is left out of the Jackson map, so fromDocumentProps takes it
 * as a separate argument and attaches it after conversion. The parcel, by contrast, carries it
 * after the base fields and before the courses.
 */
package com.aldaza.tert.models;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPACalculation extends Calculation {

    @JsonIgnore
    private GradeSystem gradeSystem;

    @JsonAlias("courses")
    private List<Course> courses;

    public GPACalculation() {
        super();
    }

    public GPACalculation(String title, Collection<Course> courses, GradeSystem gradeSystem) {
        super(title);
        // The grade system is assigned before computeStats because both grade totals look up
        // scores in it.
        this.courses = new ArrayList<>(courses);
        this.gradeSystem = gradeSystem;
        computeStats();
    }

    public GPACalculation(Parcel in) {
        super(in);
        // Reads the grade system and then the courses, in the same order writeToParcel writes them
        // after the base fields.
        gradeSystem = in.readParcelable(GradeSystem.class.getClassLoader());
        courses = in.createTypedArrayList(Course.CREATOR);
    }

    public static final Creator<GPACalculation> CREATOR = new Creator<GPACalculation>() {
        @Override
        public GPACalculation createFromParcel(Parcel in) {
            return new GPACalculation(in);
        }

        @Override
        public GPACalculation[] newArray(int size) {
            return new GPACalculation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(gradeSystem, flags);
        dest.writeTypedList(courses);
    }

    void computeStats() {
        totalGradesTaken = computeTotalGradesTaken();
        totalGradesPassed = computeTotalGradePassed();
        totalUnits = computeTotalUnitsTaken();
        // GPA is computed last because it reads the totals. Example: a 3-unit course graded 5 and
        // a 2-unit course graded 4, with a maximum of 5, give 25 taken, 23 passed, 5 units and a
        // GPA of 4.6.
        gpa = computeGPA();
    }

    private float computeGPA() {

        // With zero units, as with no courses, the GPA is 0 instead of a division by zero.
        return totalUnits > 0 ? totalGradesPassed / totalUnits : 0;
    }

    private int computeTotalUnitsTaken() {
        int totalUnits = 0;
        for (Course course : courses) {
            totalUnits += course.getUnit();
        }
        return totalUnits;
    }

    private float computeTotalGradesTaken() {
        // Without a maximum grade in the system, grades taken is 0.
        if (gradeSystem.getMaxGrade() == null) return 0;

        float totalGradesTaken = 0;
        for (Course course : courses) {
            totalGradesTaken += gradeSystem.getMaxGrade().score * course.getUnit();
        }
        return totalGradesTaken;
    }

    private float computeTotalGradePassed() {
        float totalGradesPassed = 0;
        for (Course course : courses) {
            // Each course's grade is looked up in the grade system, and that grade's score is
            // multiplied by the course units.
            GradeSetting gradeSetting = gradeSystem.getGradingSetting(course.getGrade());
            totalGradesPassed += gradeSetting.score * course.getUnit();
        }
        return totalGradesPassed;
    }

    public List<Course> getCourses() {
        return courses;
    }

    public static GPACalculation fromDocumentProps(Map<String, Object> props, GradeSystem gradeSystem) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Totals come from the map as stored, not recomputed. The grade system is attached
        // afterwards because @JsonIgnore keeps it out of the conversion.
        GPACalculation gpaCalculation = mapper.convertValue(props, GPACalculation.class);
        gpaCalculation.setGradeSystem(gradeSystem);
        return gpaCalculation;
    }

    public Map<String, Object> toDocumentProps() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HashMap<String, Object> hashMap = mapper.convertValue(this, HashMap.class);
        hashMap.put("type", GPACalculation.class.getSimpleName());
        return hashMap;
    }

    private void setGradeSystem(GradeSystem gradeSystem) {
        this.gradeSystem = gradeSystem;
    }

    public GradeSystem getGradeSystem() {
        return gradeSystem;
    }

    public boolean equals(Object obj) {
        if (obj instanceof GPACalculation) {
            GPACalculation other = (GPACalculation) obj;
            // Courses are compared in both directions with containsAll, and the grade system is
            // not compared.
            return super.equals(obj)
                    && courses.containsAll(other.courses)
                    && other.courses.containsAll(courses);
        }

        return false;
    }
}
