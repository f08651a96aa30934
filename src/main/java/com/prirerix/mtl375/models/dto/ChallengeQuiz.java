/*
 * One quiz question with its answer choices, explanation and points. type is single or multiple,
 * mapped from the lowercase JSON values.
 */
package com.prirerix.mtl375.models.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChallengeQuiz {
    public List<ChallengeQuizAnswer> answers = new ArrayList<>();
    public String code;
    public String explanation;
    public Integer num;
    public String text;
    public Integer points;
    public ChallengeQuizType type;

    public enum ChallengeQuizType {
        @SerializedName("single") Single("single"),
        @SerializedName("multiple") Multiple("multiple");

        private final String text;

        ChallengeQuizType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
}
