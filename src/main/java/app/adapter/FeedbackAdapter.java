/*
 * Builds one list row per feedback question, picking one of seven row layouts from the question
 * type and, for rating questions, the rating type: numbered radio row, slider, smiley slider,
 * stars, single-choice radio list, checkbox list or free text. getView inflates a layout only when
 * no recycled row is passed. It keeps the row's widgets in a QuestionHolder stored as the row's
 * tag, then calls the bind method for that type. Each bind method copies the question's stored
 * answer into the widgets. It also installs listeners that write user changes back into the shared
 * questions list, finding the question through the position kept in a widget's tag. Every listener
 * except the checkbox one writes only while the controlling fragment is both added and resumed.
 */
package app.adapter;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.AppUtils;
import app.appointment.VisitFeedbackFragment;

import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.clsFeedbackQuestion;

import java.util.List;
import java.util.Locale;

/**
 * Array adapter over feedback questions whose rows edit the answers held inside each
 * clsFeedbackQuestion.
 */
public class FeedbackAdapter extends ArrayAdapter<clsFeedbackQuestion> {

    private final AppCompatActivity activity;
    /**
     * Same list passed to the superclass; every bind method and listener reads and writes answers
     * in it by position, so its order must match the rows the ListView shows.
     */
    private final List<clsFeedbackQuestion> questions;
    /**
     * Fragment whose isAdded and isResumed state gates the model writes made by the question
     * listeners.
     */
    private final VisitFeedbackFragment controller;
    /**
     * List this adapter fills; the smiley listener uses it to find the row that currently shows a
     * position.
     */
    private final ListView listView;

    // view types
    private final int viewTypeRadio = 0;
    /**
     * getItemViewType returns these values and getView switches on them; ListView recycles rows
     * per type by index, so each value must lie between 0 and viewTypeCount - 1.
     */
    private final int viewTypeSlider = 1;
    private final int viewTypeStars = 2;
    private final int viewTypeSmiley = 3;
    private final int viewTypeExtra = 4;
    private final int viewTypeMultiChoice = 5;
    private final int viewTypeMultiSelect = 6;
    private final int viewTypeFreeText = 7;

    /**
     * Returned for question or rating types that have no row layout; getView returns null for it.
     */
    private final int viewTypeDefault = 8;
    /**
     * Nine types, 0 through 8, counting the default one.
     */
    private final int viewTypeCount = 9;

    public FeedbackAdapter(AppCompatActivity activity, List<clsFeedbackQuestion> questions, VisitFeedbackFragment controller, ListView listView) {
        // getView never uses this layout id, because it inflates its own layout for each view
        // type.
        super(activity, R.layout.fragment_feedback_item_multichoice, questions);
        this.activity = activity;
        this.questions = questions;
        this.controller = controller;
        this.listView = listView;

        // Any touch on the list hides the soft keyboard, so scrolling away from a free-text row
        // closes it; returning false leaves the event to the list so scrolling and clicks still
        // work.
        listView.setOnTouchListener(new View.OnTouchListener() {
                                  @Override
                                  public boolean onTouch(View v, MotionEvent event) {
                                      AppUtils.hideKeyboard(activity);

                                      return false;
                                  }
                              }
        );
    }

    /**
     * Widgets of one row, kept as the row view's tag so a recycled row can be rebound without new
     * lookups; only the fields used by the row's view type are set, and the rest stay null.
     */
    static class QuestionHolder {
        protected TextView title;
        protected RadioGroup radioGroup;
        protected SeekBar seekBar;
        protected ImageView smileyImage;
        protected RatingBar ratingBar;
        protected EditText editText;
        protected LinearLayout checkBoxContainer;
        protected TextView startCaption;
        protected TextView endCaption;
    }

    /**
     * Shows the question and its stored answer text and adds a watcher that saves edits. The
     * watcher does not use the captured position; it reads the position back from the tag of
     * whichever EditText has focus.
     */
    private void bindTextQuestion(final int position, QuestionHolder holder) {
        holder.editText.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.editText.setText(this.questions.get(position).getAnswerText());

        holder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Model writes happen only while the controller is both added and resumed.
                if (controller.isAdded() && controller.isResumed()) {
                    try {
                        // Only the focused EditText is saved, and only when its text equals the
                        // edited text, so text set while binding a row the user is not typing in
                        // is not written to the model.
                        View currentFocus = activity.getCurrentFocus();
                        if (currentFocus != null) {
                            EditText editText = currentFocus.findViewById(R.id.editText);
                            if (editText != null && editText.getText().toString().equals(s.toString())) {
                                // The tag is the position set at the top of this method, so the
                                // text is stored on the question that the focused row currently
                                // shows.
                                int questionIndex = (int) editText.getTag();
                                questions.get(questionIndex).setAnswerText(s.toString());
                            }
                        }
                    } catch (Exception ex) {
                        // A failed write is logged and skipped, which leaves the stored answer
                        // unchanged.
                        ex.printStackTrace();
                    }
                }
            }

        }

        );
    }

    /**
     * Rebuilds the radio buttons on every bind, because a recycled group may still hold another
     * question's answers. Each button's id is its answer's ID parsed as an int, so the stored
     * selected position holds that answer ID rather than a list index, with -1 meaning no answer.
     */
    private void bindMultiChoice(final int position, QuestionHolder holder) {
        holder.radioGroup.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.radioGroup.check(this.questions.get(position).getSelectedPosition());
        holder.radioGroup.removeAllViews();

        for (int i = 0; i < this.questions.get(position).getAnswers().size(); ++i) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

            // Inflated with no parent, so the layout params are set by hand below.
            RadioButton radio = (RadioButton) inflater.inflate(R.layout.fragment_feedback_item_multichoice_radiobutton, null);
            // Integer.parseInt throws NumberFormatException when an answer ID is not a decimal
            // int; ids must differ within the group so check and findViewById pick a single
            // button.
            radio.setId(Integer.parseInt(this.questions.get(position).getAnswers().get(i).getID()));
            radio.setTag(i);
            radio.setText(this.questions.get(position).getAnswers().get(i).getText());
            radio.setTextColor(Color.WHITE);
            radio.setTextSize(15);
            radio.setBackgroundResource(R.drawable.feedback_answer_background);
            // setMargins takes pixels and setTextSize takes sp, so these spacings do not scale
            // with screen density the same way.
            params.setMargins(15, 15, 15, 15);
            radio.setGravity(Gravity.CENTER);
            radio.setLayoutParams(params);
            // A transparent button drawable hides the radio circle, so only the background shows
            // which answer is chosen.
            radio.setButtonDrawable(activity.getResources().getDrawable(android.R.color.transparent));

            holder.radioGroup.addView(radio);
        }

        // Update colors on view update
        for (int i = 0; i < holder.radioGroup.getChildCount(); ++i) {
            RadioButton radio = (RadioButton) holder.radioGroup.getChildAt(i);
            radio.setBackgroundResource(R.drawable.base_lightgrey_roundedcorner);
            radio.setTextColor(activity.getResources().getColor(R.color.base_darkgrey1));
        }

        // Checked again now that the new buttons exist, because the earlier check ran against the
        // children that were just removed.
        holder.radioGroup.check(this.questions.get(position).getSelectedPosition());
        if (this.questions.get(position).getSelectedPosition() != -1) {
            // findViewById matches the button whose id equals the stored answer ID; that button
            // gets the teal background and white text.
            RadioButton selectedRadio = holder.radioGroup.findViewById(this.questions.get(position).getSelectedPosition());
            selectedRadio.setBackgroundResource(R.drawable.base_teal_roundedcorner);
            selectedRadio.setTextColor(activity.getResources().getColor(R.color.base_white));
        }

        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (controller.isAdded() && controller.isResumed()) {
                    try {
                        // The question position comes from the group's tag, which was set when
                        // this row was last bound.
                        int pos = (int)group.getTag();
                        // checkedId is the chosen button's id, which is its answer ID, or -1 when
                        // the group's check is cleared.
                        questions.get(pos).setSelectedPosition(checkedId);

                        // Update colors on check
                        for (int i = 0; i < group.getChildCount(); ++i) {
                            RadioButton radio = (RadioButton) group.getChildAt(i);
                            radio.setBackgroundResource(R.drawable.base_lightgrey_roundedcorner);
                            radio.setTextColor(activity.getResources().getColor(R.color.base_darkgrey1));
                        }
                        // Skips highlighting when the check was cleared, because no button has id
                        // -1.
                        if (questions.get(pos).getSelectedPosition() > -1) {
                            RadioButton selectedRadio = group.findViewById(questions.get(pos).getSelectedPosition());
                            selectedRadio.setBackgroundResource(R.drawable.base_teal_roundedcorner);
                            selectedRadio.setTextColor(activity.getResources().getColor(R.color.base_white));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds one CheckBox per answer on each bind. Unlike single choice, the selection is stored
     * on each answer: its selected position holds the checkbox id when checked and -1 when not.
     * One listener instance serves all boxes of the row.
     */
    private void bindMultiSelect(int position, QuestionHolder holder) {
        AnswerCheckListener onAnswerCheckedListener = new AnswerCheckListener();
        List<clsFeedbackQuestion.clsFeedbackAnswer> answers = this.questions.get(position).getAnswers();

        // The container's tag holds the question position, and AnswerCheckListener reads it
        // through each checkbox's parent.
        holder.checkBoxContainer.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.checkBoxContainer.removeAllViews();

        for (int j = 0; j < answers.size(); ++j) {
            CheckBox cb = new CheckBox(activity);
            // The checkbox id is the parsed answer ID, and the listener stores it as the checked
            // marker.
            cb.setId(Integer.parseInt(answers.get(j).getID()));
            cb.setTag(j);
            cb.setText(answers.get(j).getText());
            cb.setTextSize(15);
            cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            cb.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // setChecked runs before the listener is attached, so restoring the stored state does
            // not write it back.
            cb.setChecked(answers.get(j).getSelectedPosition() != -1);
            cb.setOnCheckedChangeListener(onAnswerCheckedListener);
            holder.checkBoxContainer.addView(cb);
        }
    }

    /**
     * Shows numbered radio buttons from the rating start value through the end value. A button's
     * id is its rating value, so the checkedId stored by the listener is the chosen number itself.
     */
    private void bindRadioRating(final int position, QuestionHolder holder) {
        holder.radioGroup.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.endCaption.setText(this.questions.get(position).getRatingEndCaption());
        holder.startCaption.setText(this.questions.get(position).getRatingStartCaption());

        fillRatingRadios(position, holder.radioGroup);

        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (controller.isAdded() && controller.isResumed()) {
                    try {
                        int pos = (int)group.getTag();
                        questions.get(pos).setSelectedPosition(checkedId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Slider runs from 0 to the rating end value, and the model stores the raw progress.
     */
    private void bindSliderRating(final int position, QuestionHolder holder) {
        holder.seekBar.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.endCaption.setText(this.questions.get(position).getRatingEndCaption());
        holder.startCaption.setText(this.questions.get(position).getRatingStartCaption());

        int max = this.questions.get(position).getRatingEndValue();
        // Max is set before progress because setProgress clamps to the current range; for example,
        // a stored -1 shows as 0, and 7 with max 5 shows as 5.
        holder.seekBar.setMax(max);
        holder.seekBar.setProgress(this.questions.get(position).getSelectedPosition());

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()         {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                // fromUser is not checked, so progress changed in code is stored too whenever the
                // fragment is added and resumed.
                if (controller.isAdded() && controller.isResumed()) {
                    try {
                        int pos = (int)seekBar.getTag();
                        questions.get(pos).setSelectedPosition(progress);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same slider as bindSliderRating, plus a face image that follows the value, chosen by the
     * same formula here and in the listener.
     */
    private void bindSmileyRating(final int position, QuestionHolder holder) {
        holder.seekBar.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.endCaption.setText(this.questions.get(position).getRatingEndCaption());
        holder.startCaption.setText(this.questions.get(position).getRatingStartCaption());

        int max = this.questions.get(position).getRatingEndValue();
        holder.seekBar.setMax(max);
        holder.seekBar.setProgress(this.questions.get(position).getSelectedPosition());
        // The face shows the bar's value, with the same images the listener below picks on a drag.
        int shown = holder.seekBar.getProgress();
        // With max 4, values 0 to 4 give smiley1 to smiley5; with max 2, values 0 to 2 give
        // smiley2 to smiley4; any other max scales onto face1 to face10, for example max 10 and
        // value 5 give 5*9/10 = 4, so face5. Math.max keeps a max of 0 from dividing by zero.
        String face = max == 4 ? "smiley" + (shown + 1) : max == 2 ? "smiley" + (shown + 2) : "face" + ((shown * 9) / Math.max(max, 1) + 1);
        // getIdentifier looks the name up among the app's drawables by its full package:type/name
        // form and returns 0 when there is no match.
        holder.smileyImage.setImageResource(activity.getResources().getIdentifier("com.evmenix.cvm2app1:drawable/" + face, null, null));

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()         {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser)         {

                if (controller.isAdded() && controller.isResumed()) {
                try {
                    int pos = (int)seekBar.getTag();
                    questions.get(pos).setSelectedPosition(progress);

                    // Only smiley rows redraw an image; the check uses the view type of the
                    // position read from the tag.
                    if (FeedbackAdapter.this.getItemViewType(pos) == viewTypeSmiley)
                    {
                        String imageName;

                        // Finds the row that shows this position: the visible child when it is on
                        // screen, otherwise a newly built row.
                        View imageRow = FeedbackAdapter.this.getViewForPosition(pos, FeedbackAdapter.this.listView);
                        int max = questions.get(pos).getRatingEndValue();
                        if (max == 4) {
                            imageName = String.format(Locale.ENGLISH,"smiley%d", progress + 1);
                        } else if (max == 2) {
                            imageName = String.format(Locale.ENGLISH,"smiley%d", progress + 2);
                        } else {
                            // progress is reassigned only after it was stored, so the model keeps
                            // the raw slider value and only the image uses the scaled one.
                            progress = (progress * 9) / max;
                            imageName = String.format(Locale.ENGLISH,"face%d", progress + 1);
                        }
                        int imageId = activity.getResources().getIdentifier("com.evmenix.cvm2app1:drawable/"+imageName, null, null);

                        ImageView image = imageRow.findViewById(R.id.smileyImage);
                        // Image is set on the row found above, not through the holder, so it
                        // updates whichever row shows this position.
                        image.setImageDrawable(activity.getResources().getDrawable(imageId));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }}
            }
        });
    }

    /**
     * Number of stars equals the rating end value, in whole-star steps; the stored selected
     * position is shown as the number of filled stars.
     */
    private void bindStarRating(final int position, QuestionHolder holder) {
        holder.ratingBar.setTag(position);
        holder.title.setText(this.questions.get(position).getText());
        holder.endCaption.setText(this.questions.get(position).getRatingEndCaption());
        holder.startCaption.setText(this.questions.get(position).getRatingStartCaption());

        holder.ratingBar.setNumStars(this.questions.get(position).getRatingEndValue());
        holder.ratingBar.setRating(this.questions.get(position).getSelectedPosition());
        holder.ratingBar.setStepSize(1);
        holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser)             {
                if (controller.isAdded() && controller.isResumed()) {
                    try {
                        int pos = (int)ratingBar.getTag();
                        // The float rating is cut to an int; with a step size of 1 it is already
                        // whole.
                        questions.get(pos).setSelectedPosition((int)rating);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adds one radio per value from start to end inclusive; for example, start 1 and end 5 give
     * buttons 1 to 5. Id, tag and text are the value, and the button whose value equals the stored
     * selected position starts checked.
     */
    private void fillRatingRadios(final int position, RadioGroup radioGroup) {
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        radioGroup.removeAllViews();

        final int startValue = this.questions.get(position).getRatingStartValue();
        final int endValue = this.questions.get(position).getRatingEndValue();
        final int radioWidth = radioGroup.getWidth() / (endValue - startValue + 1);
        final int height = radioGroup.getHeight();

        for (int j = startValue; j <= endValue; ++j) {
            RadioButton newButton = (RadioButton)LayoutInflater.from(activity).inflate(R.layout.fragment_feedback_item_rating_radio_button, null);
            // Using the value as the id makes the RadioGroup report the chosen number as
            // checkedId.
            newButton.setId(j);
            newButton.setTag(j);
            newButton.setText(Integer.toString(j));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Equal weights split the group's spare width evenly among the buttons.
            params.weight = 0.05f;
            newButton.setLayoutParams(params);
            newButton.setTextSize(15);
            // A transparent button drawable hides the radio circle, leaving only the number and
            // the background.
            newButton.setButtonDrawable(activity.getResources().getDrawable(android.R.color.transparent));
            newButton.setChecked(this.questions.get(position).getSelectedPosition() == j);

            radioGroup.addView(newButton);
        }
    }

    /**
     * Maps the question type, and for rating questions the rating type, to a view type. A switch
     * matches labels regardless of their order, so the default label placed before FreeText does
     * not catch FreeText.
     */
    @Override
    public int getItemViewType(int position) {
        clsFeedbackQuestion.QuestionType questionType = this.questions.get(position).getQuestionType();
        switch (questionType) {
            case Rating:
                clsFeedbackQuestion.RatingType ratingType = this.questions.get(position).getRatingType();
                switch (ratingType) {
                    case Slider:
                        return viewTypeSlider;
                    case Stars:
                        return viewTypeStars;
                    case SmileyFaces:
                        return viewTypeSmiley;
                    case Radio:
                        return viewTypeRadio;
                    default:
                        return viewTypeDefault;
                }
            case MultiChoice:
                return viewTypeMultiChoice;
            case MultiChoiceWithMultiSelect:
                return viewTypeMultiSelect;
            default:
                return viewTypeDefault;
            case FreeText:
                return viewTypeFreeText;
        }
    }

    /**
     * For a new row, inflates the layout for the view type and fills a new holder. For a recycled
     * row, reuses the holder stored on it; ListView passes back only rows of the same view type.
     * In both cases the bind method then overwrites what the row shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        QuestionHolder holder = null;

        int viewType = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            holder = new QuestionHolder();
            switch (viewType) {
                case viewTypeSlider:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_rating_slider, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.seekBar = rowView.findViewById(R.id.seekBar);
                    holder.endCaption = rowView.findViewById(R.id.endCaptionTextView);
                    holder.startCaption = rowView.findViewById(R.id.startCaptionTextView);
                    // Each widget is also stored under its own view id as a keyed tag, next to the
                    // holder set below.
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.seekBar, holder.seekBar);
                    rowView.setTag(R.id.endCaptionTextView, holder.endCaption);
                    rowView.setTag(R.id.startCaptionTextView, holder.startCaption);
                    break;
                case viewTypeSmiley:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_rating_smiley, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.smileyImage = rowView.findViewById(R.id.smileyImage);
                    holder.seekBar = rowView.findViewById(R.id.seekBar);
                    holder.endCaption = rowView.findViewById(R.id.endCaptionTextView);
                    holder.startCaption = rowView.findViewById(R.id.startCaptionTextView);
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.smileyImage, holder.smileyImage);
                    rowView.setTag(R.id.seekBar, holder.seekBar);
                    rowView.setTag(R.id.endCaptionTextView, holder.endCaption);
                    rowView.setTag(R.id.startCaptionTextView, holder.startCaption);
                    break;
                case viewTypeStars:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_rating_star, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.ratingBar = rowView.findViewById(R.id.ratingBar);
                    holder.endCaption = rowView.findViewById(R.id.endCaptionTextView);
                    holder.startCaption = rowView.findViewById(R.id.startCaptionTextView);
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.ratingBar, holder.ratingBar);
                    rowView.setTag(R.id.endCaptionTextView, holder.endCaption);
                    rowView.setTag(R.id.startCaptionTextView, holder.startCaption);
                    break;
                case viewTypeRadio:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_rating_radio, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.radioGroup = rowView.findViewById(R.id.radioGroup);
                    holder.endCaption = rowView.findViewById(R.id.endCaptionTextView);
                    holder.startCaption = rowView.findViewById(R.id.startCaptionTextView);
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.radioGroup, holder.radioGroup);
                    rowView.setTag(R.id.endCaptionTextView, holder.endCaption);
                    rowView.setTag(R.id.startCaptionTextView, holder.startCaption);
                    break;
                case viewTypeMultiSelect:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_multiselect_checkbox, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.checkBoxContainer = rowView.findViewById(R.id.checkboxContainer);
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.checkboxContainer, holder.checkBoxContainer);
                    break;
                case viewTypeMultiChoice:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_multichoice, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.radioGroup = rowView.findViewById(R.id.radioGroup);
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.radioGroup, holder.radioGroup);
                    break;
                case viewTypeFreeText:
                    rowView = inflater.inflate(R.layout.fragment_feedback_item_free_text, null);
                    holder.title = rowView.findViewById(R.id.question);
                    holder.editText = rowView.findViewById(R.id.editText);
                    rowView.setTag(R.id.question, holder.title);
                    rowView.setTag(R.id.editText, holder.editText);
                    break;
                default:
                    // A type without a layout gets no row; the method returns null for it.
                    return null;
            }
            // Plain tag read back when ListView passes this row in again as convertView.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (QuestionHolder)rowView.getTag();
        }

        // No default case is needed here: on a new row, the default view type has already returned
        // null above.
        switch (viewType) {
            case viewTypeSlider:
                bindSliderRating(position, holder);
                break;
            case viewTypeSmiley:
                bindSmileyRating(position, holder);
                break;
            case viewTypeStars:
                bindStarRating(position, holder);
                break;
            case viewTypeRadio:
                bindRadioRating(position, holder);
                break;
            case viewTypeMultiSelect:
                bindMultiSelect(position, holder);
                break;
            case viewTypeMultiChoice:
                bindMultiChoice(position, holder);
                break;
            case viewTypeFreeText:
                bindTextQuestion(position, holder);
                break;
        }

        return rowView;
    }

    /**
     * Must cover every value getItemViewType can return, from 0 to 8.
     */
    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * Shared by all checkboxes of one multi-select row: a checkbox's tag gives the answer index,
     * and its parent container's tag gives the question position.
     */
    private class AnswerCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final int pos = (int)buttonView.getTag();
            final int parentTag = (int)((LinearLayout)buttonView.getParent()).getTag();

            List<clsFeedbackQuestion.clsFeedbackAnswer> answers = questions.get(parentTag).getAnswers();
            // Stores the checkbox id, which is the parsed answer ID, when checked and -1 when
            // unchecked.
            answers.get(pos).setSelectedPosition(isChecked ? buttonView.getId() : -1);
        }
    }

    /**
     * When the position lies between the first and last visible positions, returns that on-screen
     * child by subtracting the first visible position; for example, first 3 and position 5 give
     * child 2. Otherwise it builds a new row through the adapter with no convertView; that row is
     * not attached to the list, so changes to it do not appear on screen.
     */
    public View getViewForPosition(int position, ListView listview) {
        int firstListItemPosition = listview.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listview.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return listview.getAdapter().getView(position, null, listview);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listview.getChildAt(childIndex);
        }
    }

}
