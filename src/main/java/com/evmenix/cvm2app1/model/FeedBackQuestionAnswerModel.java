/*
 * Models the feedback data for one customer visit. It holds a result record with an integer code
 * and a description, and the visit itself. The visit carries branch, customer and visit ids, a raw
 * time string and a list of questions, each with its possible answers. Nested static classes keep
 * the whole tree in one type. Accessors are plain except getVisitTime, which converts the stored
 * text when read. Each question also keeps a selectedPosition index next to its data.
 */
package com.evmenix.cvm2app1.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedBackQuestionAnswerModel {

    private GetVisitFeedbackInfoforCustomerResultEntity GetVisitFeedbackInfoforCustomerResult;
    private VisitFeedbackInfoOutEntity VisitFeedbackInfoOut;

    public GetVisitFeedbackInfoforCustomerResultEntity getGetVisitFeedbackInfoforCustomerResult() {
        return GetVisitFeedbackInfoforCustomerResult;
    }

    public VisitFeedbackInfoOutEntity getVisitFeedbackInfoOut() {
        return VisitFeedbackInfoOut;
    }

    public void setGetVisitFeedbackInfoforCustomerResult(GetVisitFeedbackInfoforCustomerResultEntity GetVisitFeedbackInfoforCustomerResult) {
        this.GetVisitFeedbackInfoforCustomerResult = GetVisitFeedbackInfoforCustomerResult;
    }

    public void setVisitFeedbackInfoOut(VisitFeedbackInfoOutEntity VisitFeedbackInfoOut) {
        this.VisitFeedbackInfoOut = VisitFeedbackInfoOut;
    }

    public static class GetVisitFeedbackInfoforCustomerResultEntity {

        /**
         * A primitive int, so it reads 0 when never set.
         */
        private int Code;
        private String Description;

        public int getCode() {
            return Code;
        }

        public String getDescription() {
            return Description;
        }

        public void setCode(int Code) {
            this.Code = Code;
        }

        public void setDescription(String Description) {
            this.Description = Description;
        }
    }

    public static class VisitFeedbackInfoOutEntity {

        private String BranchID;
        private String BranchName;
        private String CustomerID;
        private String VisitID;
        /**
         * setVisitTime stores the raw string, but getVisitTime returns a reformatted one, so the
         * pair is not symmetric.
         */
        private String VisitTime;
        private List<QuestionsEntity> Questions;

        public String getBranchID() {
            return BranchID;
        }

        public String getBranchName() {
            return BranchName;
        }

        public String getCustomerID() {
            return CustomerID;
        }

        public List<QuestionsEntity> getQuestions() {
            return Questions;
        }

        public String getVisitID() {
            return VisitID;
        }

        public String getVisitTime() {
            // Prints in the device's default locale and time zone as year-month-day and 24-hour
            // hours:minutes.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // Characters 6 to 18 must be a millisecond count. In "/Date(1500000000000+0000)/", the
            // six characters "/Date(" are skipped, the next thirteen digits are parsed and the
            // suffix is ignored. A null, shorter or non-numeric value throws.
            String dateSeconds = VisitTime.substring(6, 19);
            Date date = new Date(Long.parseLong(dateSeconds));
            return formatter.format(date);
        }

        public void setBranchID(String BranchID) {
            this.BranchID = BranchID;
        }

        public void setBranchName(String BranchName) {
            this.BranchName = BranchName;
        }

        public void setCustomerID(String CustomerID) {
            this.CustomerID = CustomerID;
        }

        public void setQuestions(List<QuestionsEntity> Questions) {
            this.Questions = Questions;
        }

        public void setVisitID(String VisitID) {
            this.VisitID = VisitID;
        }

        public void setVisitTime(String VisitTime) {
            this.VisitTime = VisitTime;
        }

        public static class QuestionsEntity {

            private String ID;
            private String Order;
            private String Text;
            /**
             * Starts at -1 and changes only through setSelectedPosition, unlike the other question
             * fields, which have no initial value.
             */
            private int selectedPosition = -1;
            private List<AnswersEntity> Answers;

            public List<AnswersEntity> getAnswers() {
                return Answers;
            }

            public String getID() {
                return ID;
            }

            public String getOrder() {
                return Order;
            }

            public int getSelectedPosition() {
                return selectedPosition;
            }

            public String getText() {
                return Text;
            }

            public void setAnswers(List<AnswersEntity> Answers) {
                this.Answers = Answers;
            }

            public void setID(String ID) {
                this.ID = ID;
            }

            public void setOrder(String Order) {
                this.Order = Order;
            }

            public void setSelectedPosition(int selectedPosition) {
                this.selectedPosition = selectedPosition;
            }

            public void setText(String Text) {
                this.Text = Text;
            }

            /**
             * Each answer holds only an id and display text, both as strings.
             */
            public static class AnswersEntity {

                private String ID;
                private String Text;

                public String getID() {
                    return ID;
                }

                public String getText() {
                    return Text;
                }

                public void setID(String ID) {
                    this.ID = ID;
                }

                public void setText(String Text) {
                    this.Text = Text;
                }
            }
        }
    }
}
