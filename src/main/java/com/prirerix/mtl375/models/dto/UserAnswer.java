/*
 * One answer to a question identified by a code, with an optional latitude and longitude. The
 * answer is a list, so a question can carry several true or false values, which Gson writes as
 * "vrai" and "faux".
 */
package com.prirerix.mtl375.models.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserAnswer
{
    public enum AnswerValue
    {
        @SerializedName("vrai")Vrai("vrai"),
        @SerializedName("faux")Faux("faux");

        private final String text;

        AnswerValue(String s)
        {
            this.text = s;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    public String code;
    public String question;
    public List<AnswerValue> answer = new ArrayList<>();
    public Double latitude;
    public Double longitude;
}
