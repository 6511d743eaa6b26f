/*
 * Drives the visit-feedback flow against the stub server. A signed-in user with a visit counted
 * gets the prompt on the home screen, and its Yes, No and Later buttons each report a status to
 * the server. FeedBackActivity loads seven questions, collects answers of every kind and submits
 * them. The helpers build the prompted home screen, open the questions screen and wait for its
 * list, scroll a row into view, read the top dialog's message and catch the next started activity.
 * JobTest resets the server after each test, so addVisit or reset holds only within one test.
 */
package com.evmenix.cvm2app1.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmenix.cvm2app1.CVMMobilityApplication;
import com.evmenix.cvm2app1.JobTest;
import com.evmenix.cvm2app1.R;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 13: the visit-feedback prompt and answering the feedback. */
public class FeedbackJobsTest extends JobTest {


    /** Home resumed while the server counts a visit of the user with feedback due: the prompt shows. */
    private HomeActivity prompted() {
        // signedIn records the user both locally and on the server; the counted visit for the full
        // number is what home checks when it resumes.
        signedIn();
        server.addVisit(FULL_NUMBER, 1);
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // The prompt is a dialog, so view() finds btnYes there first; it is polled because the
        // visit count arrives over the network.
        waitUntil("the feedback prompt", () -> view(home, R.id.btnYes) != null);
        return home;
    }

    private static FeedBackActivity feedbackScreen(Intent intent) {
        FeedBackActivity screen = start(FeedBackActivity.class, intent);
        // Questions arrive after start, from the server or from the stored row, so the list count
        // is polled until it is above zero.
        waitUntil("the questions", () -> ((ListView) screen.findViewById(R.id.listview)).getCount() > 0);
        return screen;
    }

    /** The row of the question at that position, scrolled into the list. */
    private static View row(Activity activity, int position) {
        // ListView builds rows only near the visible range, so setSelection scrolls the position
        // in and settle lets layout run.
        ListView list = activity.findViewById(R.id.listview);
        list.setSelection(position);
        settle();
        // Child indexes count from the first visible row: position 5 with first visible 2 is child
        // 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String message() {
        // Reads the content text of the top dialog; callers first make sure such a dialog is
        // showing, or this throws NullPointerException.
        return ((TextView) dialog().findViewById(R.id.content)).getText().toString();
    }

    /** The intent of the next activity started from that one, once it is of that class. */
    private static Intent started(Activity from, Class<?> cls) {
        // A one-element array lets the lambda hand the intent out, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", () -> {
            // getNextStartedActivity takes each intent off the queue, so intents of other classes
            // are dropped and polling goes on until one of the wanted class appears.
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(cls.getName());
        });
        return next[0];
    }

    @Test
    public void yesOnThePromptOpensTheQuestionsWithoutAskingAgain() {
        HomeActivity home = prompted();
        // Yes reports YES and starts the questions screen; seven rows and no dialog show the
        // prompt is not raised again there.
        view(home, R.id.btnYes).performClick();
        FeedBackActivity screen = feedbackScreen(started(home, FeedBackActivity.class));
        assertEquals(List.of("YES"), server.notificationStatusesFor(FULL_NUMBER));
        assertEquals(7, ((ListView) screen.findViewById(R.id.listview)).getCount());
        assertNull(dialog());
    }

    @Test
    public void noOnThePromptOnlyClosesIt() {
        HomeActivity home = prompted();
        // No reports NO, clears the due visit on the server, starts nothing and stores no local
        // feedback.
        view(home, R.id.btnNo).performClick();
        waitUntil("the prompt closed", () -> dialog() == null);
        assertEquals(List.of("NO"), server.notificationStatusesFor(FULL_NUMBER));
        assertEquals(0, server.dueVisitCount(FULL_NUMBER));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, CVMMobilityApplication.getInstance().getDatabase().getAllFeedback().getCount());
    }

    @Test
    public void laterKeepsTheFeedbackWhichIsAnsweredFromTheListAndDeleted() {
        HomeActivity home = prompted();
        // Later reports LATER and keeps the questions in the local feedback table.
        view(home, R.id.btnLater).performClick();
        waitUntil("LATER sent", () -> server.notificationStatusesFor(FULL_NUMBER).contains("LATER"));
        // The server sees LATER before the app has handled its answer, so settle runs before the
        // table is read.
        settle();
        Cursor stored = CVMMobilityApplication.getInstance().getDatabase().getAllFeedback();
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        // Column 0 of the feedback row is its id, used to reopen it.
        int feedbackId = stored.getInt(0);

        // The from=database extra with the row id makes the screen show the stored questions.
        FeedBackActivity screen = feedbackScreen(new Intent(app(), FeedBackActivity.class)
                .putExtra("from", "database").putExtra("feedback_id", feedbackId));
        assertEquals(7, ((ListView) screen.findViewById(R.id.listview)).getCount());
        // Answer views carry the answer's ID as view id: clicking view 52 comes back as Answer_ID
        // 52.
        row(screen, 4).findViewById(52).performClick();
        view(screen, R.id.reservation_confirm_button).performClick();
        // The answer reaches the server and then the stored row is deleted; both happen
        // asynchronously, so each is polled.
        waitUntil("the answer stored", () -> server.feedbackAnswersFor(FULL_NUMBER).size() == 1);
        waitUntil("the stored feedback deleted",
                () -> CVMMobilityApplication.getInstance().getDatabase().getFeedbackById(feedbackId).getCount() == 0);
        assertEquals(52, server.feedbackAnswersFor(FULL_NUMBER).get(0).get("Answer_ID").getAsInt());
    }

    @Test
    public void aPushThatOpensTheAppAsksWithoutTheCount() {
        signedIn(); // no visit counted: only the flag the splash screen sets brings the prompt
        // The message extra is what a push passes to the splash screen, which then starts home;
        // the test starts home itself from the captured intent.
        SplashActivity splash = start(SplashActivity.class, new Intent(app(), SplashActivity.class).putExtra("message", "visit"));
        HomeActivity home = start(HomeActivity.class, started(splash, HomeActivity.class));
        waitUntil("the feedback prompt", () -> view(home, R.id.btnYes) != null);
        // After the prompt shows, the flag holds an empty string, not null: it is cleared, not
        // removed.
        assertEquals("", CVMMobilityApplication.getInstance().getPreferences().getString(str(R.string.show_feedback_prompt), null));
    }

    @Test
    public void aServerErrorOnThePromptShowsItsDescription() {
        signedIn();
        server.reset(); // the server no longer knows the customer, yet counts a visit of the number
        server.addVisit(FULL_NUMBER, 1);
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // The error is a dialog with a content view; its text is the description from the server's
        // answer.
        waitUntil("the error", () -> dialog() != null && dialog().findViewById(R.id.content) != null);
        assertEquals("Unknown customer", message());
        assertNull(view(home, R.id.btnYes));
    }

    @Test
    public void answersOfEveryKindAreSubmitted() {
        signedIn();
        FeedBackActivity screen = feedbackScreen(new Intent(app(), FeedBackActivity.class));
        // Rows 0 to 6 hold the seven question kinds in order; clicking view 4 in row 0 is sent as
        // rating 4 for question 1.
        row(screen, 0).findViewById(4).performClick();
        ((SeekBar) row(screen, 1).findViewById(R.id.seekBar)).setProgress(9);
        ((RatingBar) row(screen, 2).findViewById(R.id.ratingBar)).setRating(5);
        View smiley = row(screen, 3);
        ((SeekBar) smiley.findViewById(R.id.seekBar)).setProgress(3);
        assertEquals(R.drawable.smiley4, shadowOf(((ImageView) smiley.findViewById(R.id.smileyImage)).getDrawable()).getCreatedFromResId());
        ListView list = screen.findViewById(R.id.listview);
        // Row 3 built again with no recycled view still shows smiley4, so the chosen value is held
        // outside the old row.
        View rebuilt = list.getAdapter().getView(3, null, list); // as the list builds a row anew
        assertEquals(R.drawable.smiley4, shadowOf(((ImageView) rebuilt.findViewById(R.id.smileyImage)).getDrawable()).getCreatedFromResId());
        row(screen, 4).findViewById(51).performClick();
        // Row 5 takes several answers; both are sent, merged below as answer 62, answer 64.
        row(screen, 5).findViewById(62).performClick();
        row(screen, 5).findViewById(64).performClick();
        EditText text = row(screen, 6).findViewById(R.id.editText);
        text.requestFocus();
        shadowOf(screen).setCurrentFocus(text); // Robolectric keeps the activity's focus apart from the views'
        text.setText("Quick service");

        view(screen, R.id.reservation_confirm_button).performClick();
        // Eight answers for seven questions, because question 6 sends one per chosen answer.
        waitUntil("the answers stored", () -> server.feedbackAnswersFor(FULL_NUMBER).size() == 8);
        Map<String, String> sent = new HashMap<>();
        for (JsonObject answer : server.feedbackAnswersFor(FULL_NUMBER)) {
            String value = answer.has("RatingValue") ? "rating " + answer.get("RatingValue").getAsInt()
                    : answer.has("AnswerText") ? answer.get("AnswerText").getAsString()
                    : "answer " + answer.get("Answer_ID").getAsInt();
            // merge joins answers of the same question in arrival order, which the expected value
            // for question 6 relies on.
            sent.merge(answer.get("Question_ID").getAsString(), value, (a, b) -> a + ", " + b);
        }
        assertEquals(Map.of("1", "rating 4", "2", "rating 9", "3", "rating 5", "4", "rating 3",
                "5", "answer 51", "6", "answer 62, answer 64", "7", "Quick service"), sent);

        // Success shows a thanks dialog titled with the app name; its negative button starts home
        // and finishes the questions screen.
        waitUntil("the thanks", () -> dialog() != null && dialog().findViewById(R.id.content) != null);
        assertEquals(str(R.string.visit_feedback_submit_success_text), message());
        assertEquals(str(R.string.app_name), ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        dialog().findViewById(R.id.bNegative).performClick();
        started(screen, HomeActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void submitAfterTheQuestionsFailedToLoadSendsNothing() {
        signedIn();
        server.reset(); // the server no longer knows the customer
        FeedBackActivity screen = start(FeedBackActivity.class, new Intent(app(), FeedBackActivity.class));
        // With no questions loaded the error shows; submit then finds nothing answered and shows
        // the no-answers message.
        waitUntil("the error", () -> dialog() != null && "Unknown customer".equals(message()));
        screen.findViewById(R.id.reservation_confirm_button).performClick();
        settle();
        assertEquals(str(R.string.visit_feedback_no_questions_answered_text), message());
    }

    @Test
    public void aSubmitAnsweredAfterTheScreenIsGoneIsStillStored() {
        signedIn();
        ActivityController<FeedBackActivity> controller = Robolectric.buildActivity(FeedBackActivity.class,
                new Intent(app(), FeedBackActivity.class)).setup();
        FeedBackActivity screen = controller.get();
        waitUntil("the questions", () -> ((ListView) screen.findViewById(R.id.listview)).getCount() > 0);
        row(screen, 0).findViewById(4).performClick();
        view(screen, R.id.reservation_confirm_button).performClick();
        controller.pause().stop().destroy(); // before the answer comes
        // The answer still reaches the server after the screen is destroyed; settle lets its
        // callback run before the test ends.
        waitUntil("the answer stored", () -> server.feedbackAnswersFor(FULL_NUMBER).size() == 1);
        settle();
    }

    @Test
    public void submittingNothingShowsTheMessageAndSendsNothing() {
        signedIn();
        FeedBackActivity screen = feedbackScreen(new Intent(app(), FeedBackActivity.class));
        // Submitting with no answer chosen shows the no-answers message and sends nothing.
        view(screen, R.id.reservation_confirm_button).performClick();
        settle();
        assertEquals(str(R.string.visit_feedback_no_questions_answered_text), message());
        assertTrue(server.feedbackAnswersFor(FULL_NUMBER).isEmpty());
    }

    @Test
    public void aRefusedSubmitShowsTheServerErrorAndKeepsTheStoredFeedback() {
        signedIn();
        // The fifth argument is the questions JSON the screen shows: one question, ID 99, with one
        // answer, ID 991, which the server refuses.
        int feedbackId = (int) CVMMobilityApplication.getInstance().getDatabase().insertFeedback("", "", "", "",
                "[{\"Type\":\"1\",\"ID\":\"99\",\"Text\":\"Old question\",\"Answers\":[{\"ID\":\"991\",\"Text\":\"Yes\"}]}]",
                "01/01/2024");
        FeedBackActivity screen = feedbackScreen(new Intent(app(), FeedBackActivity.class)
                .putExtra("from", "database").putExtra("feedback_id", feedbackId));
        // View 991 is the stored answer's ID used as view id.
        row(screen, 0).findViewById(991).performClick();
        view(screen, R.id.reservation_confirm_button).performClick();
        waitUntil("the error", () -> dialog() != null && dialog().findViewById(R.id.content) != null
                && message().startsWith("Invalid answer"));
        // The refused submit leaves the stored row in place and no answer on the server.
        assertEquals(1, CVMMobilityApplication.getInstance().getDatabase().getFeedbackById(feedbackId).getCount());
        assertTrue(server.feedbackAnswersFor(FULL_NUMBER).isEmpty());
    }
}
