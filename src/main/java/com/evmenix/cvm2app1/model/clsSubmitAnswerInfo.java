/*
 * A write-only holder for one answer. Setters fill the question and answer ids, free text and a
 * rating, all boxed so that any of them can stay null, and nothing here reads them back.
 */
package com.evmenix.cvm2app1.model;

public class clsSubmitAnswerInfo {

    private Long Answer_ID;
    private String AnswerText;
    private Long Question_ID;
    private Long RatingValue;

    public void setAnswer_ID(Long answer_ID) {
        Answer_ID = answer_ID;
    }

    public void setAnswerText(String answerText) {
        AnswerText = answerText;
    }

    public void setQuestion_ID(Long question_ID) {
        Question_ID = question_ID;
    }

    public void setRatingValue(Long ratingValue) {
        RatingValue = ratingValue;
    }

}
