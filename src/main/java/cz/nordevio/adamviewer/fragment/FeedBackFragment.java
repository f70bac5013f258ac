package cz.nordevio.adamviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.Feedback;
import cz.nordevio.adamviewer.model.FeedbackRequest;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.Helper;
import cz.nordevio.adamviewer.view.Button;
import cz.nordevio.adamviewer.view.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The app's feedback (menu item "feedback"): its name and its questions, each answered with 1 to 5
 * stars or with a text. Sending posts one parameter per question ("q" + question id) and shows the
 * server's answer in a dialog.
 */
public class FeedBackFragment extends BaseFragment implements OnJsonDownlodListener, View.OnClickListener {

    public static final String TAG = FeedBackFragment.class.getSimpleName();

    @InjectView(R.id.feedback_name_tv)
    private TextView mNameTv;

    @InjectView(R.id.feedback_questions_layout)
    private LinearLayout mQuestionsLayout;

    @InjectView(R.id.buttonSubmit)
    private Button mButtonSubmit;

    private Feedback mFeedback;

    /**
     * One entry per shown question, in the feedback's order.
     */
    private final List<QuestionViews> mQuestionViews = new ArrayList<QuestionViews>();

    /**
     * The position is not used: the feedback is one per app.
     */
    public static FeedBackFragment newInstance(int position) {
        return new FeedBackFragment();
    }

    public FeedBackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButtonSubmit.setText(Vocabulary.getFromPreferences(getActivity()).get("feedback_send"));
        mButtonSubmit.setOnClickListener(this);

        loadMobileApps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        // The menu opens this screen only when the app has a feedback.
        mFeedback = mobileApps.getFeedback();

        mNameTv.setText(mFeedback.getName());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Feedback.Question question : mFeedback.getQuestionList()) {
            mQuestionsLayout.addView(createQuestionView(inflater, question));
        }

        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Builds item_feedback_question for one question: the RatingBar for a rated question, the
     * EditText for a text question; the other one is hidden.
     */
    private View createQuestionView(LayoutInflater inflater, Feedback.Question question) {
        View v = inflater.inflate(R.layout.item_feedback_question, mQuestionsLayout, false);
        TextView textTv = (TextView) v.findViewById(R.id.question_tv);
        RatingBar ratingBar = (RatingBar) v.findViewById(R.id.question_rating);
        EditText editText = (EditText) v.findViewById(R.id.question_et);

        textTv.setText(question.getText());
        if (question.isRating()) {
            editText.setVisibility(View.GONE);
            // Own drawable state, so colouring this bar leaves the others alone.
            ratingBar.getProgressDrawable().mutate();
            colorRatingBar(ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                    colorRatingBar(bar);
                }
            });
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        mQuestionViews.add(new QuestionViews(question, ratingBar, editText));
        return v;
    }

    /**
     * Colours from the colour schema (util/Helper): pale stars while unrated, the given stars in
     * the secondary font colour once rated.
     */
    private static void colorRatingBar(RatingBar ratingBar) {
        if (ratingBar.getRating() > 0) {
            Helper.setNoTransparent(ratingBar);
        } else {
            Helper.setTransparent(ratingBar);
        }
    }

    @Override
    public void onErrorDownload(String message) {
        showAlertCrouton(message);
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (QuestionViews qv : mQuestionViews) {
            params.put("q" + qv.question.getId(), qv.getAnswer());
        }

        FeedbackRequest request = new FeedbackRequest();
        request.setId(mFeedback.getId());
        request.setKey(mFeedback.getKey());
        request.setParams(params);

        // Hidden to block a second submission; onResponse / onVolleyError show it again.
        mButtonSubmit.setVisibility(View.GONE);
        AdamClient.getInstance().sendFeedback(request, this);
    }

    /**
     * Shows the server's answer in a dialog (no super call, so an error shows once).
     */
    @Override
    public void onResponse(AdamResponse result) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        mButtonSubmit.setVisibility(View.VISIBLE);

        if (result.hasError()) {
            getBaseActivity().showAlertDialog(vocabulary.get("other_dialog_error"), result.getError());
            return;
        }

        // Sent: clear the answers.
        for (QuestionViews qv : mQuestionViews) {
            qv.clear();
        }
        getBaseActivity().showAlertDialog(vocabulary.get("other_action_feedback"), result.getMessage());
    }

    @Override
    public void onVolleyError(VolleyError error) {
        if (getView() != null) {
            mButtonSubmit.setVisibility(View.VISIBLE);
        }
        super.onVolleyError(error);
    }

    /**
     * The views answering one question.
     */
    private static class QuestionViews {
        final Feedback.Question question;
        final RatingBar ratingBar;
        final EditText editText;

        QuestionViews(Feedback.Question question, RatingBar ratingBar, EditText editText) {
            this.question = question;
            this.ratingBar = ratingBar;
            this.editText = editText;
        }

        /**
         * The number of stars ("0" when not rated), or the typed text.
         */
        String getAnswer() {
            if (question.isRating()) {
                return String.valueOf(Math.round(ratingBar.getRating()));
            }
            return editText.getText().toString();
        }

        void clear() {
            if (question.isRating()) {
                ratingBar.setRating(0);
            } else {
                editText.setText("");
            }
        }
    }
}
