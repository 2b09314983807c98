/*
 * Builds random sample data: courses, GPA calculations made of courses, and CGPA calculations made
 * of GPA calculations. Every grade comes from the same fixed A-to-F system. The generic helpers
 * take an EntityMocker factory, so one list routine serves each entity type, and mockGeneric picks
 * one of several factories at random. Each call uses fresh Random instances, so results are not
 * reproducible.
 */
package com.aldaza.tert.utils;

import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Mocker {

    /**
     * The course number is 1 to 20 and the credit unit is 1 to 5. The grade letter is picked from
     * the settings of a newly built grading system.
     */
    private static Course mockCourse() {
        List<GradeSetting> settings = getGradingSystem().getGradeSettings();

        Random random = new Random();

        int num = random.nextInt(20) + 1,
            gradeIdx = random.nextInt(settings.size()),
            creditUnit = random.nextInt(5) + 1;

        String grade = settings.get(gradeIdx).getGrade();

        return new Course("Course " + num, creditUnit, grade);
    }

    /**
     * Returns a new system on every call, mapping A to 5 points, then down one point per letter to
     * F at 0.
     */
    public static GradeSystem getGradingSystem() {
        GradeSystem system = new GradeSystem();

        system.addGradeSetting("A", 5);
        system.addGradeSetting("B", 4);
        system.addGradeSetting("C", 3);
        system.addGradeSetting("D", 2);
        system.addGradeSetting("E", 1);
        system.addGradeSetting("F", 0);

        return system;
    }

    /**
     * count must be at least 1, because nextInt rejects a bound of zero or less. The list always
     * holds at least one item, since the first check is 0 < r+1 for any r of zero or more. It
     * holds at most count items. With count 1 the bound is always 1, so exactly one item is
     * produced.
     */
    public static <T> List<T> mockList(EntityMocker<T> entityMocker, int count) {
        List<T> list = new ArrayList<>();

        // The bound is drawn anew on every iteration
        for (int i = 0; i < new Random().nextInt(count) + 1; i++) {
            list.add(entityMocker.mock());
        }

        return list;
    }

    @SafeVarargs
    public static <T> T mockGeneric(EntityMocker<? extends T>... mockers) {
        // Requires at least one mocker. Each one is equally likely to be chosen.
        int idx = new Random().nextInt(mockers.length);
        return mockers[idx].mock();
    }

    @SafeVarargs
    public static <T> List<T> mockGenericList(int count, EntityMocker<? extends T>... entityMockers) {
        List<T> items = new ArrayList<>();

        Random random = new Random();

        // The bound is drawn anew on every iteration
        for (int i = 0; i < random.nextInt(count) + 1; i++) {
            items.add(mockGeneric(entityMockers));
        }

        return items;
    }

    public static GPACalculation mockGpaCalc() {
        int num, count;
        Random random = new Random();

        num = random.nextInt(20) + 1;
        // count is drawn from 3 to 20 and serves only as the upper limit for mockList.
        count = random.nextInt(18) + 3;

        List<Course> courses = mockList(Mocker::mockCourse, count);

        return new GPACalculation("GPACalc " + num, courses, getGradingSystem());
    }

    public static CGPACalculation mockCgpaCalc() {
        int num, count;
        Random rand = new Random();

        num = rand.nextInt(20) + 1;
        count = rand.nextInt(18) + 3;

        List<GPACalculation> calculations = mockList(Mocker::mockGpaCalc, count);

        return new CGPACalculation("CGPACalc " + num, calculations);
    }

    public interface EntityMocker<T> {
        T mock();
    }

}
