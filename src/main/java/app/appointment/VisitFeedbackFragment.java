/*
 * Shows a visit-feedback questionnaire in a list and posts the user's answers. initViews picks the
 * source: a stored feedback row from the local database when the fragment has arguments, otherwise
 * a server fetch that keeps only the supported question types. Both paths give the question
 * objects to FeedbackAdapter, and onClick later reads the selected positions and answer text back
 * from those same objects to build a JSON submit request. When the check-in API is not available
 * yet, both the fetch and the submit call AppUtils.initServerConfig and set the submit flag, so
 * onServerConfigLoaded resumes the right one. After a submit answered with HTTP 200, the stored
 * feedback row is deleted by feedbackId.
 */
package app.appointment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.AppUtils;
import app.RouteListener;
import app.adapter.FeedbackAdapter;

import com.google.gson.Gson;
import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.FeedBackQuestionAnswerModel;
import com.evmenix.cvm2app1.model.clsError;
import com.evmenix.cvm2app1.model.clsFeedbackQuestion;
import com.evmenix.cvm2app1.model.clsSubmitAnswerInfo;
import com.evmenix.cvm2app1.model.clsSubmitInfoRequest;
import com.evmenix.cvm2app1.model.clsVisitFeedbackInfo;
import com.evmenix.cvm2app1.view.VisitFeedbackPromptActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitFeedbackFragment extends Fragment implements View.OnClickListener, RouteListener {
    /**
     * Host activity, set only in onAttach and only when the context is an AppCompatActivity.
     * Otherwise it stays null, and onCreateView and initViews would fail, so the host must be a
     * VisitFeedbackPromptActivity that has a titleText view.
     */
    AppCompatActivity activity;
    ListView listView;
    /**
     * Question set shared by both loading paths, the adapter and onClick. It is null until a load
     * runs, a case the submit loop checks for.
     */
    clsVisitFeedbackInfo visitFeedbackInfo;
    private View rootView;
    private Button cancelButton;
    private Button submitButton;
    private TextView titleView;
    /**
     * Copied from the stored row by loadFeedbackFromDb, or reset to empty strings after a server
     * fetch.
     */
    private String branchId, visitId;
    /**
     * Id of the stored row, passed to submitFeedback so the row can be deleted after success. It
     * keeps the int default 0 when the questions came from the server.
     */
    private int feedbackId;
    List<FeedBackQuestionAnswerModel.VisitFeedbackInfoOutEntity.QuestionsEntity> questionList = new ArrayList<>();
    /**
     * Last payload built by onClick, kept in a field so onServerConfigLoaded can resend it after
     * the server config loads.
     */
    private String requestJson;
    /**
     * Tells onServerConfigLoaded which deferred action to resume: true resends requestJson, false
     * repeats the question fetch.
     */
    private boolean submit = false;

    @Override
    public void onAttach(Context context) {
        // The activity reference is kept only for AppCompatActivity hosts; any other context
        // leaves activity null.
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view. The cast
        // on the next line throws ClassCastException if the host is not a
        // VisitFeedbackPromptActivity.
        rootView = inflater.inflate(R.layout.visit_feedback_layout,
                container, false);
        ((VisitFeedbackPromptActivity) activity).setMenuIcon(true);

        // Must run after rootView is inflated, because initViews looks up the list and buttons
        // inside it.
        initViews();

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // When onHiddenChanged gets false, the header text is reset to the feedback title.
            titleView.setText(getString(R.string.visit_feedback_header_txt));
        }
    }

    /**
     * Binds the views and click handlers, then starts exactly one of the two loading paths.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.listview);
        cancelButton = rootView.findViewById(R.id.reservation_cancel_button);
        submitButton = rootView.findViewById(R.id.reservation_confirm_button);
        // The title lives in the activity's layout, not in rootView. It is kept in a field so
        // onHiddenChanged can restore the text.
        titleView = activity.findViewById(R.id.titleText);
        titleView.setText(getString(R.string.visit_feedback_header_txt));

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // When getArguments() is non-null, the stored feedback whose id comes from its "feedback_id" entry is
        // shown. Otherwise questions are fetched from the server.
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so arguments without "feedback_id"
            // look up row 0.
            loadFeedbackFromDb(getArguments().getInt("feedback_id"));
        } else {
            loadFeedbackQuestions();
        }

    }

    /**
     * Fetches the VisitFeedback questions for the stored customer, keeps only the supported types
     * and binds them to the list. Without a check-in API, it initialises the server config and
     * waits for onServerConfigLoaded.
     */
    private void loadFeedbackQuestions() {
        // getString and the activity both need an attached fragment. When detached, nothing is
        // fetched and no retry is scheduled.
        if (isAdded()) {
            if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
                // Cancelable wait dialog. Each callback below dismisses it first.
                final ProgressDialog progressDialog = AppUtils.showProgressDialog
                        (activity, activity.getString(R.string.default_dialog_wait_message), true);

                buildCustomerJson(
                        CVMMobilityApplication.getInstance().getDatabase().getFullPhoneNumber(
                                CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.preference_customer_id), -1)), "");

                try {
                    // The customer's full phone number, looked up from the stored customer id; -1
                    // is passed when no id is stored.
                    String customerId = CVMMobilityApplication.getInstance().getDatabase().getFullPhoneNumber(
                            CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.preference_customer_id), -1));
                    // Stored language with "EN" as the default, upper-cased, so a stored "fr" is
                    // sent as "FR".
                    String languagePrefix = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.preference_language), "EN").toUpperCase();

                    // Uses the same "VisitFeedback" type and "Mobile" channel that onClick puts in
                    // the submit request, and sends the phone number under the id type
                    // "CustomerID".
                    Call<List<clsFeedbackQuestion>> call = CVMMobilityApplication.getInstance().getCheckInApi().getFeedbackQuestions
                            ("VisitFeedback", "Mobile", "", "CustomerID", customerId, languagePrefix);
                    call.enqueue(new Callback<List<clsFeedbackQuestion>>() {
                        @Override
                        public void onFailure(Call<List<clsFeedbackQuestion>> call,
                                      Throwable throwable) {
                            // Dismissed before the isAdded() check, so the dialog closes on every
                            // failure.
                            AppUtils.dismissFragmentProgressDialog(VisitFeedbackFragment.this, progressDialog);
                            if (isAdded()) {
                                try {
                                    // The failure message is parsed as a clsError JSON. Errors
                                    // with code -3 show no dialog, and a null message makes Gson
                                    // return null, which also shows none. A message that cannot be
                                    // parsed falls back to a dialog with the raw text.
                                    clsError clsError = new Gson().fromJson(throwable.getMessage(), clsError.class);
                                    if (clsError != null && clsError.getCode().intValue() != -3)
                                        AppUtils.showMessageDialog(activity, getString(R.string.default_error_title_message), clsError.getDescription(), getString(R.string.default_btn_text_ok), true, true);
                                } catch (Exception e2) {
                                    AppUtils.showMessageDialog(activity, getString(R.string.default_error_title_message), throwable.getMessage(), getString(R.string.default_btn_text_ok), true, true);
                                }
                            }
                        }

                        @Override
                        public void onResponse(Call<List<clsFeedbackQuestion>> call, Response<List<clsFeedbackQuestion>> response) {
                            // Collects the supported questions. It is a separate list, so index i
                            // keeps walking the unfiltered list while skipped questions are simply
                            // not added.
                            List<clsFeedbackQuestion> filteredQuestions = new ArrayList<>();

                            AppUtils.dismissFragmentProgressDialog(VisitFeedbackFragment.this, progressDialog);
                            // Retrofit's body() is null for a non-2xx status. In that case the
                            // null check below can skip binding, and the dialog has already been
                            // dismissed.
                            List<clsFeedbackQuestion> clsFeedbackQuestions = response.body();

                            // A fetch that runs again reuses the existing info object and only
                            // replaces its questions.
                            if (visitFeedbackInfo == null) {
                                visitFeedbackInfo = new clsVisitFeedbackInfo();
                            }

                            visitFeedbackInfo.setQuestions(clsFeedbackQuestions);
                            if (visitFeedbackInfo.getQuestions() != null) {
                                for (int i = 0; i < visitFeedbackInfo.getQuestions().size(); i++) {
                                    // -1 marks a question as unanswered. onClick treats -1 as not
                                    // answered for MultiChoice and Rating.
                                    visitFeedbackInfo.getQuestions().get(i).setSelectedPosition(-1);
                                    clsFeedbackQuestion.QuestionType questionType = visitFeedbackInfo.getQuestions().get(i).getQuestionType();

                                    // Keeps FreeText, MultiChoice, MultiChoiceWithMultiSelect, and
                                    // Rating with a known rating type. For example, [FreeText,
                                    // Rating with an unknown rating type, MultiChoice] becomes
                                    // [FreeText, MultiChoice].
                                    switch (questionType) {
                                        case FreeText:
                                        case MultiChoice: {
                                            // Add the question
                                            filteredQuestions.add(visitFeedbackInfo.getQuestions().get(i));
                                            break;
                                        }
                                        // Each answer carries its own selection, so every answer
                                        // is reset to -1. In onClick, any answer left at -1 is not
                                        // sent.
                                        case MultiChoiceWithMultiSelect: {
                                            // Initialize selected positions for all answers
                                            for (clsFeedbackQuestion.clsFeedbackAnswer clsFeedbackAnswer : clsFeedbackQuestions.get(i).getAnswers()) {
                                                clsFeedbackAnswer.setSelectedPosition(-1);
                                            }
                                            // Add the question
                                            filteredQuestions.add(visitFeedbackInfo.getQuestions().get(i));
                                            break;
                                        }
                                        // A Rating question is kept only for the Radio, Stars,
                                        // SmileyFaces and Slider rating types, the same four that
                                        // onClick can submit.
                                        case Rating: {
                                            clsFeedbackQuestion.RatingType ratingType = visitFeedbackInfo.getQuestions().get(i).getRatingType();

                                            switch (ratingType) {
                                                case Radio:
                                                case Stars:
                                                case SmileyFaces:
                                                case Slider: {
                                                    // Add the question
                                                    filteredQuestions.add(visitFeedbackInfo.getQuestions().get(i));
                                                    break;
                                                }
                                                // The continue acts on the enclosing for loop, so
                                                // the question is left out of filteredQuestions.
                                                default: {
                                                    // Skip this question
                                                    continue;
                                                }
                                            }
                                            // This break leaves the outer switch after a supported
                                            // rating type was added.
                                            break;
                                        }
                                        default: {
                                            // Skip this question
                                            continue;
                                        }
                                    }
                                }
                                // From here on, the adapter and onClick see only the filtered
                                // questions, in their server order.
                                visitFeedbackInfo.setQuestions(filteredQuestions);
                                // A server-fetched form has no stored branch or visit, so both are
                                // reset even if an earlier load had set them.
                                branchId = "";
                                visitId = "";
                                // The adapter receives the same question list that onClick later
                                // reads, along with this fragment and the list view.
                                FeedbackAdapter adapter = new FeedbackAdapter(activity, visitFeedbackInfo.getQuestions(), VisitFeedbackFragment.this, listView);
                                listView.setAdapter(adapter);
                            }

                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while building or queuing the call are only printed.
                    e.printStackTrace();
                }
            } else {
                // Tells onServerConfigLoaded to retry the question fetch, not a submit.
                submit = false;
                AppUtils.initServerConfig(activity, this);
            }
        }
    }

    /**
     * Builds a JSON object with CustomerIDIn, MobileNumberIn and the upper-cased LanguagePrefixIn,
     * and returns it as a string. If JSONException is thrown, the keys already added are still
     * returned.
     */
    private String buildCustomerJson(String mobileNo, String customerId) {
        JSONObject customerJsonObject = new JSONObject();
        try {
            customerJsonObject.put("CustomerIDIn", customerId);
            customerJsonObject.put("MobileNumberIn", mobileNo);
            String languagePrefix = CVMMobilityApplication.getInstance().getPreferences().getString(getString(R.string.preference_language), "EN").toUpperCase();
            customerJsonObject.put("LanguagePrefixIn", languagePrefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customerJsonObject.toString();

    }


    /**
     * Loads one stored feedback row and binds its saved questions to the list. The cursor is
     * closed whether or not a row was found.
     */
    private void loadFeedbackFromDb(int feedbackId) {

        // Starts a fresh empty info, so when no row matches, the list gets no adapter and onClick
        // finds no answers.
        visitFeedbackInfo = new clsVisitFeedbackInfo();
        Cursor cursor = CVMMobilityApplication.getInstance().getDatabase().getFeedbackById(feedbackId);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            // When several rows match the id, the last one is used.
            cursor.moveToLast();

            // Get column indexes (not values)
            int feedbackIdColumn = cursor.getColumnIndex("feedback_id");
            int branchIdColumn = cursor.getColumnIndex("branch_id");
            int customerIdColumn = cursor.getColumnIndex("customer_id");
            int visitIdColumn = cursor.getColumnIndex("visit_id");
            int visitTimeColumn = cursor.getColumnIndex("visit_time");
            int questionAnswerJsonColumn = cursor.getColumnIndex("question_answer_json");

            // Get actual values using column indexes
            int feedbackIdValue = Integer.valueOf(cursor.getString(feedbackIdColumn));
            String branchIdValue = cursor.getString(branchIdColumn);
            String customerIdValue = cursor.getString(customerIdColumn);
            String visitIdValue = cursor.getString(visitIdColumn);
            String visitTimeValue = cursor.getString(visitTimeColumn);
            String questionAnswerJsonValue = cursor.getString(questionAnswerJsonColumn);

            // Assign to the fields
            this.feedbackId = feedbackIdValue;
            branchId = branchIdValue;
            visitId = visitIdValue;

            // Create visitFeedbackInfo with the stored data
            clsVisitFeedbackInfo visitFeedbackInfoTemp = new clsVisitFeedbackInfo();
            visitFeedbackInfoTemp.setBranchID(branchIdValue);
            visitFeedbackInfoTemp.setCustomerID(customerIdValue);
            visitFeedbackInfoTemp.setVisitID(visitIdValue);
            visitFeedbackInfoTemp.setVisitTime(visitTimeValue);

            // Parse questions from JSON
            List<clsFeedbackQuestion> feedbackQuestions = new ArrayList<>();
            try {
                // question_answer_json holds an array of question objects. Each element is turned
                // back into text and parsed by Gson, so a JSONException partway through leaves
                // setQuestions uncalled.
                JSONArray questionsArray = new JSONArray(questionAnswerJsonValue);
                for (int i = 0; i < questionsArray.length(); i++) {
                    JSONObject questionObj = questionsArray.getJSONObject(i);
                    clsFeedbackQuestion question = new Gson()
                            .fromJson(questionObj.toString(), clsFeedbackQuestion.class);
                    feedbackQuestions.add(question);
                }
                visitFeedbackInfoTemp.setQuestions(feedbackQuestions);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Assign to visitFeedbackInfo
            visitFeedbackInfo = visitFeedbackInfoTemp;

            // Every question starts unanswered, even if the stored JSON held selections.
            for (int i = 0; i < visitFeedbackInfo.getQuestions().size(); i++) {
                visitFeedbackInfo.getQuestions().get(i).setSelectedPosition(-1);
            }

            FeedbackAdapter adapter = new FeedbackAdapter(activity, visitFeedbackInfo.getQuestions(), VisitFeedbackFragment.this, listView);
            listView.setAdapter(adapter);
        }
        // Runs for an empty cursor too, which the block above skips.
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Resumes the deferred action once the server config loads. If the check-in API is still
     * missing, nothing happens and no further retry is scheduled.
     */
    @Override
    public void onServerConfigLoaded() {
        if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
            if(submit){
                submitFeedback(requestJson, feedbackId);
            }else{
                loadFeedbackQuestions();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes the host activity, and any answers given are discarded.
        if (v.getId() == cancelButton.getId()) {
            activity.finish();
        } else if (v.getId() == submitButton.getId()) {

            // Starts with an empty answer list. Each answered question adds one entry, or several
            // for multi-select.
            clsSubmitInfoRequest submitRequest = new clsSubmitInfoRequest();
            submitRequest.setSubmitAnswerInfo(new ArrayList<>());

            // Without loaded questions (the fetch failed) nothing is answered.
            for (int i = 0; visitFeedbackInfo != null && visitFeedbackInfo.getQuestions() != null && i < visitFeedbackInfo.getQuestions().size(); i++) {
                clsFeedbackQuestion currentQuestion = visitFeedbackInfo.getQuestions().get(i);
                int selectedPosition = visitFeedbackInfo.getQuestions().get(i).getSelectedPosition();
                clsFeedbackQuestion.QuestionType currType = currentQuestion.getQuestionType();
                switch (currType) {
                    case MultiChoice: {
                        // The raw selectedPosition is sent as Answer_ID, so a selection of 4 gives
                        // Answer_ID 4. Long.parseLong on a non-numeric question ID throws
                        // NumberFormatException, which is not caught.
                        if (selectedPosition != -1) {
                            // create the new clsSubmitAnswerInfo object and fill its data
                            clsSubmitAnswerInfo currentSubmitAnswerInfo = new clsSubmitAnswerInfo();
                            currentSubmitAnswerInfo.setQuestion_ID(
                                    Long.parseLong(currentQuestion.getID()));
                            currentSubmitAnswerInfo.setAnswer_ID((long) selectedPosition);
                            currentSubmitAnswerInfo.setAnswerText(null);
                            currentSubmitAnswerInfo.setRatingValue(null);
                            // add the current clsSubmitAnswerInfo
                            submitRequest.getSubmitAnswerInfo().add(currentSubmitAnswerInfo);
                        }
                        break;
                    }
                    // Null or empty text counts as unanswered. Answer_ID is set to null and the
                    // text is sent as entered.
                    case FreeText: {
                        if (currentQuestion.getAnswerText() != null
                                && !currentQuestion.getAnswerText().equals("")) {
                            // create the new clsSubmitAnswerInfo object and fill its data
                            clsSubmitAnswerInfo currentSubmitAnswerInfo = new clsSubmitAnswerInfo();
                            currentSubmitAnswerInfo.setQuestion_ID(Long.parseLong(currentQuestion.getID()));
                            currentSubmitAnswerInfo.setAnswer_ID(null);
                            currentSubmitAnswerInfo.setAnswerText(currentQuestion.getAnswerText());
                            // add the current clsSubmitAnswerInfo
                            submitRequest.getSubmitAnswerInfo().add(currentSubmitAnswerInfo);
                        }
                        break;
                    }
                    // Adds one entry per selected answer, each with the same Question_ID. For
                    // example, two answers selected with positions 7 and 9 give Answer_IDs 7 and
                    // 9. getAnswers must be non-null here.
                    case MultiChoiceWithMultiSelect: {
                        // loop answers and post for all answers
                        List<clsFeedbackQuestion.clsFeedbackAnswer> currAnswers = currentQuestion.getAnswers();
                        for (int j = 0; j < currAnswers.size(); j++) {
                            clsFeedbackQuestion.clsFeedbackAnswer currentAnswer = currAnswers.get(j);
                            int selectedAnswerPosition = currentAnswer.getSelectedPosition();
                            if (selectedAnswerPosition != -1) {
                                // create the new clsSubmitAnswerInfo object and fill its data
                                clsSubmitAnswerInfo currentSubmitAnswerInfo = new clsSubmitAnswerInfo();
                                currentSubmitAnswerInfo.setQuestion_ID(Long.parseLong(currentQuestion.getID()));
                                currentSubmitAnswerInfo.setAnswer_ID((long) selectedAnswerPosition);
                                currentSubmitAnswerInfo.setAnswerText(null);
                                currentSubmitAnswerInfo.setRatingValue(null);
                                // add the current clsSubmitAnswerInfo
                                submitRequest.getSubmitAnswerInfo().add(currentSubmitAnswerInfo);
                            }
                        }
                        break;
                    }
                    case Rating: {
                        // The selectedPosition value goes unchanged into RatingValue, with
                        // Answer_ID and AnswerText set to null.
                        if (selectedPosition != -1) {
                            clsFeedbackQuestion.RatingType ratingType = currentQuestion.getRatingType();
                            clsSubmitAnswerInfo currentAnswerInfo;

                            switch (ratingType) {
                                case SmileyFaces:
                                case Stars:
                                case Radio:
                                case Slider: {
                                    currentAnswerInfo = new clsSubmitAnswerInfo();
                                    currentAnswerInfo.setQuestion_ID(
                                            Long.parseLong(currentQuestion.getID()));
                                    currentAnswerInfo.setAnswer_ID(null);
                                    currentAnswerInfo.setAnswerText(null);
                                    currentAnswerInfo.setRatingValue((long) selectedPosition);
                                    break;
                                }
                                // The continue skips the add below, which is why currentAnswerInfo
                                // does not need a value on this path.
                                default: {
                                    continue;
                                }
                            }

                            submitRequest.getSubmitAnswerInfo().add(currentAnswerInfo);
                        }
                        break;
                    }

                    // Question types with no case here add no answer.
                    default:
                        // skip this question
                        continue;
                }
            }

            // With no answers, a dialog is shown and nothing is sent, and requestJson keeps its
            // previous value.
            if (submitRequest.getSubmitAnswerInfo().size() <= 0) {
                // user didn't answer any questions
                AppUtils.showMessageDialog(activity,
                        getString(R.string.default_error_title_message),
                        getString(R.string.visit_feedback_no_questions_answered_text),
                        getString(R.string.default_btn_text_ok), false, true);
            } else {
                // The same phone-number lookup as the fetch; it is sent as ContactNumber, while
                // CustomerID stays empty.
                String customerId = CVMMobilityApplication.getInstance().getDatabase().getFullPhoneNumber(CVMMobilityApplication.getInstance().getPreferences().getLong(getString(R.string.preference_customer_id), -1));
                // fill the other data for submit request
                submitRequest.setCustomerIDType("CustomerID");
                submitRequest.setChannel("Mobile");
                submitRequest.setType("VisitFeedback");
                submitRequest.setContactNumber(customerId);
                submitRequest.setCustomerID("");
                submitRequest.setLanguagePrefix("en");
                // convert to JSON
                requestJson = new Gson().toJson(submitRequest);

                // The request is sent only when AppUtils.showNoConnectionDialog returns true;
                // otherwise nothing is posted.
                if (AppUtils.showNoConnectionDialog(activity, true, false)) {
                    submitFeedback(requestJson, feedbackId);
                }
            }

        }

    }

    /**
     * Posts the prepared JSON. Without a check-in API, it defers the send to onServerConfigLoaded.
     */
    private void submitFeedback(String requestJson, int feedbackId) {
        // If detached, the request is dropped without a message.
        if (isAdded()) {
            if (CVMMobilityApplication.getInstance().getCheckInApi() != null) {
                final ProgressDialog progressDialog = AppUtils.showProgressDialog
                        (activity, activity.getString(R.string.default_dialog_wait_message), true);


                try {
                    // The media type comes from a string resource, and the JSON is sent as the
                    // request body without changes.
                    RequestBody requestBody = RequestBody.create(MediaType.parse(activity.getString(R.string.default_media_header)), requestJson);
                    Call<Void> call = CVMMobilityApplication.getInstance().getCheckInApi().submitFeedBack(requestBody);
                    call.enqueue(new Callback<Void>() {
                        @Override
                        public void onFailure(Call<Void> call,
                                      Throwable throwable) {
                            // Failure handling matches the question fetch: errors with code -3 are
                            // silent, and text that cannot be parsed is shown as is.
                            AppUtils.dismissFragmentProgressDialog(VisitFeedbackFragment.this, progressDialog);
                            if (isAdded()) {
                                try {
                                    clsError clsError = new Gson().fromJson(throwable.getMessage(), clsError.class);
                                    if (clsError != null && clsError.getCode().intValue() != -3)
                                        AppUtils.showMessageDialog(activity, getString(R.string.default_error_title_message), clsError.getDescription(), getString(R.string.default_btn_text_ok), true, true);
                                } catch (Exception e2) {
                                    AppUtils.showMessageDialog(activity, getString(R.string.default_error_title_message), throwable.getMessage(), getString(R.string.default_btn_text_ok), true, true);
                                }
                            }
                        }

                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Dismissed first, so the dialog closes whatever the status.
                            AppUtils.dismissFragmentProgressDialog(VisitFeedbackFragment.this, progressDialog);

                            // The stored feedback row is deleted only on HTTP 200. Any other
                            // status keeps the row and shows no message, as does a screen already left.
                            if (response.code() == 200) {
                                if (isAdded())
                                    AppUtils.showMessageDialog(activity, getString(R.string.default_error_title_message), getString(R.string.visit_feedback_submit_success_text), getString(R.string.default_btn_text_ok), true, true);
                                // clean cache from DB
                                CVMMobilityApplication.getInstance().getDatabase().deleteFeedback(feedbackId);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Tells onServerConfigLoaded to resend requestJson with feedbackId once the check-in API
                // exists.
                submit = true;
                AppUtils.initServerConfig(activity, this);
            }
        }
    }

}
