/*
 * Describes one feedback question and the selection state of its answers. The question and rating
 * kinds come in as string codes mapped by Gson's SerializedName, while other fields bind by their
 * exact field names. selectedPosition starts at -1 and is changed only through its setter, so a
 * value of -1 means no setter has been called. The rating fields hold a start and end value with
 * captions, and the answers list holds clsFeedbackAnswer items.
 */
package com.evmenix.cvm2app1.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class clsFeedbackQuestion {
    /**
     * Read from the key "Type", not "questionType". Its setter is setType; no setQuestionType
     * exists.
     */
    @SerializedName("Type")
    private QuestionType questionType;
    private String ID;
    private String Text;
    /**
     * The initializer sets -1, so a freshly built question reports position -1 until
     * setSelectedPosition is called. Any value is accepted without a bounds check against Answers.
     */
    private int selectedPosition =-1 ;
    private String AnswerText;
    /**
     * Kept by reference and null until set; selectedPosition is not checked against its size.
     */
    private List<clsFeedbackAnswer> Answers;
    /**
     * Read from the key "RatingType", so an incoming "2" maps to Stars.
     */
    @SerializedName("RatingType")
    private RatingType ratingType;
    private String RatingEndCaption;
    /**
     * Start and end are independent ints with no check that start is below end, and each is 0 when
     * never set.
     */
    private int RatingEndValue;
    private String RatingStartCaption;
    private int RatingStartValue;

    public String getAnswerText() {
        return AnswerText;
    }

    public List<clsFeedbackAnswer> getAnswers() {
        return Answers;
    }

    public String getID() {
        return ID;
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    public String getRatingEndCaption() {
        return RatingEndCaption;
    }

    public int getRatingEndValue() {
        return RatingEndValue;
    }

    public String getRatingStartCaption() {
        return RatingStartCaption;
    }

    public int getRatingStartValue() {
        return RatingStartValue;
    }

    public RatingType getRatingType() {
        return ratingType;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getText() {
        return Text;
    }

    public void setAnswerText(String answerText) {
        AnswerText = answerText;
    }

    public void setAnswers(List<clsFeedbackAnswer> answers) {
        Answers = answers;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setRatingEndCaption(String ratingEndCaption) {
        RatingEndCaption = ratingEndCaption;
    }

    public void setRatingEndValue(int ratingEndValue) {
        RatingEndValue = ratingEndValue;
    }

    public void setRatingStartCaption(String ratingStartCaption) {
        RatingStartCaption = ratingStartCaption;
    }

    public void setRatingStartValue(int ratingStartValue) {
        RatingStartValue = ratingStartValue;
    }

    public void setRatingType(RatingType ratingType) {
        this.ratingType = ratingType;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setText(String text) {
        Text = text;
    }

    /**
     * Named after the serialized key "Type" rather than the field; it writes questionType.
     */
    public void setType(QuestionType questionType) {
        this.questionType = questionType;
    }

    /**
     * A non-static inner class, so creating one with new needs an enclosing clsFeedbackQuestion
     * instance, and each answer keeps an implicit reference to it.
     */
    public class clsFeedbackAnswer{
        private String ID;
        /**
         * An int read back as stored. Nothing here sorts Answers by it, so list order and Order
         * values can differ.
         */
        private int Order;
        private String Text;

        /**
         * Separate from the question's selectedPosition; both start at -1 and nothing keeps them
         * in step.
         */
        private int selectedPosition =-1 ;

        public String getID() {
            return ID;
        }

        public int getOrder() {
            return Order;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public String getText() {
            return Text;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public void setOrder(int order) {
            Order = order;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        public void setText(String text) {
            Text = text;
        }
    }

    /**
     * The SerializedName values run 0 to 3 in declaration order, so each constant's ordinal equals its
     * string. Inserting a constant mid-list breaks that match.
     */
    public enum QuestionType {
        @SerializedName("0")
        Rating,
        @SerializedName("1")
        MultiChoice,
        @SerializedName("2")
        MultiChoiceWithMultiSelect,
        @SerializedName("3")
        FreeText
    }


    /**
     * The codes run "0" to "4" in declaration order, matching each ordinal; a value outside that
     * range names no constant here.
     */
    public enum RatingType {
        @SerializedName("0")
        Radio,
        @SerializedName("1")
        Slider,
        @SerializedName("2")
        Stars,
        @SerializedName("3")
        SmileyFaces,
        @SerializedName("4")
        Text
    }

}
