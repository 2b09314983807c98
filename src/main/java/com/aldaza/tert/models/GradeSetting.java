/*
 * Pairs a grade label with its numeric score and can be read from a map under the keys "grade" and
 * "score". Two settings are equal only when their labels match per TextUtils.equals and their
 * scores are exactly equal.
 */
package com.aldaza.tert.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.aldaza.tert.TextUtils;

public class GradeSetting implements Parcelable {

    @JsonAlias("grade")
    public String grade;

    @JsonAlias("score")
    public float score;

    public GradeSetting(String grade, float score) {
        this.grade = grade;
        this.score = score;
    }

    public GradeSetting() {
    }

    protected GradeSetting(Parcel in) {
        grade = in.readString();
        score = in.readFloat();
    }

    public static final Creator<GradeSetting> CREATOR = new Creator<GradeSetting>() {
        @Override
        public GradeSetting createFromParcel(Parcel in) {
            return new GradeSetting(in);
        }

        @Override
        public GradeSetting[] newArray(int size) {
            return new GradeSetting[size];
        }
    };

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The label is written before the score, the order the Parcel constructor reads them back.
        dest.writeString(grade);
        dest.writeFloat(score);
    }

    public boolean equals(Object obj) {
        if (obj instanceof GradeSetting) {
            GradeSetting other = (GradeSetting) obj;
            return TextUtils.equals(grade, other.grade)
                    && score == other.score;
        }

        return false;
    }
}
