/*
 * One quiz answer choice: its code, text and whether it is correct.
 */
package com.prirerix.mtl375.models.dto;

public class ChallengeQuizAnswer {
    public String code;
    public boolean correct;
    public String text;
}
