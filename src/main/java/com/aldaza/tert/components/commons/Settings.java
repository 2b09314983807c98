/*
 * Caches the grading system in a static field and loads it from the repository on first use.
 * Whenever the cached system has no grade settings, it is replaced by a built-in A to F scale
 * running from 5 down to 0.
 */
package com.aldaza.tert.components.commons;

import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.repository.TertRepository;

public class Settings {


  private static GradeSystem gradeSystem = null;
  private static final String LOG_TAG = Settings.class.getName();

  public static GradeSystem getGradingSystem() {
    if(gradeSystem == null){
      gradeSystem = TertRepository.getGradingSystem();
    }
    // Checked on every call, so a system passed to setGradingSystem with no entries is also
    // swapped for the default.
    if(gradeSystem.getGradeSettings().size() == 0){
      gradeSystem = getDefaultGradeSystem();
    }

    return gradeSystem;
  }

  private static GradeSystem getDefaultGradeSystem() {
    GradeSystem gradeSystem = new GradeSystem();
    gradeSystem.addGradeSetting("A", 5f);
    gradeSystem.addGradeSetting("B", 4f);
    gradeSystem.addGradeSetting("C", 3f);
    gradeSystem.addGradeSetting("D", 2f);
    gradeSystem.addGradeSetting("E", 1f);
    gradeSystem.addGradeSetting("F", 0f);
    return gradeSystem;
  }

  public static void setGradingSystem(GradeSystem gradingSystem) {
    // Only replaces the cached value; the next getGradingSystem returns it unless it has no
    // settings.
    gradeSystem = gradingSystem;
  }
}
