/*
 * Holds the string constants for the local database name and the property keys stored in each kind
 * of document. Nested classes group the keys by document kind (grading system, user, calculation,
 * GPA and CGPA), and each inner Properties class lists the field names written to or queried from
 * that kind of document.
 */
package com.aldaza.tert.repository;

public class DatabaseConfig {
    /**
     * Passed to the Couchbase Lite Database constructor in TertRepository.init, so changing it
     * makes the app open a different database.
     */
    public static final String DATABASE_NAME = "tert";


    public static class GradingSystemDoc {
        public static final String ID = "grading_system";
        public static final String TYPE = "grading_system";

        public static class Properties {
            public static final String CREATED = "created";
            public static final String PASS_MARK = "pass_mark";
            public static final String GRADE_POINTS = "grade_points";
            public static final String GRADE_LETTERS = "grade_letters";
        }
    }

    public static class UserDoc {
        public static final String ID = "user";
        public static final String TYPE = "user";

        public static class Properties {
            public static final String LAST_NAME = "lname";
            public static final String FIRST_NAME = "fname";
            public static final String TERT_NAME = "tert_name";
            public static final String EMAIL = "tert_email";
            public static final String PASSWORD = "password";
        }
    }


    /**
     * Keys common to calculation documents; the GPA and CGPA kinds below add their own keys on top
     * of these.
     */
    public static class CalculationDoc {
        public static class Properties {
            public static final String TOTAL_GRADE_POINTS = "grade_points";
            public static final String TOTAL_UNITS = "units";
            public static final String TOTAL_GRADE_PASSED = "grade_passed";
            public static final String DATE_CREATED = "date_created";
            public static final String TITLE = "title";
            public static final String GPA = "gpa";
            /**
             * Soft-delete flag: TertRepository list queries keep only documents where this is
             * false, and getDeletedCalculations reads the ones where it is true.
             */
            public static final String DELETED = "deleted";
            /**
             * A null or missing value is what TertRepository.getUnSyncedCalcs treats as not yet
             * synced.
             */
            public static final String SYNC_ID = "syncId";
        }
    }


    public static class GPACalculationDoc {
        public static final String TYPE = "gpa";

        public static class Properties {
            public static final String GRADING_SYSTEM = "grading_system";
            public static final String COURSES = "courses";
        }
    }


    public static class CGPACalculationDoc {
        public static final String TYPE = "cgpa";

        public static class Properties {
            public static final String CALCULATIONS = "calculations";
        }
    }
}
