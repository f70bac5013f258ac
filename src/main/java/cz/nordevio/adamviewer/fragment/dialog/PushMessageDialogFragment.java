package cz.nordevio.adamviewer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.model.PushMessage;
import cz.nordevio.adamviewer.model.Vocabulary;

import java.util.List;

/**
 * Dialog titled "push_list". Built with newInstance() it lists the app's push messages (date and
 * text each); built with newInstance(message, date) it shows that one message, the one the app was
 * started with from a push notification.
 */
public class PushMessageDialogFragment extends DialogFragment {

    public static final String TAG = PushMessageDialogFragment.class.getSimpleName();

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_DATE = "date";

    private View mContentView;

    /**
     * The list of the app's push messages.
     */
    public static PushMessageDialogFragment newInstance() {
        PushMessageDialogFragment f = new PushMessageDialogFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * One push message with its date. A null message gives the list, as newInstance() does.
     */
    public static PushMessageDialogFragment newInstance(String message, String date) {
        PushMessageDialogFragment f = new PushMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_DATE, date);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = mContentView = inflater.inflate(R.layout.dialog_push_messages, null);
        LinearLayout messagesLayout = (LinearLayout) v.findViewById(R.id.push_messages_layout);
        TextView emptyTv = (TextView) v.findViewById(R.id.push_empty_tv);

        Bundle args = getArguments();
        String message = args.getString(ARG_MESSAGE);
        if (message != null) {
            messagesLayout.addView(createMessageView(inflater, messagesLayout, message, args.getString(ARG_DATE)));
        } else {
            List<PushMessage> messages = AdamApp.getInstance().getMobileApps().getPushMessageList();
            if (messages.isEmpty()) {
                emptyTv.setText(vocabulary.get("push_list_empty"));
                emptyTv.setVisibility(View.VISIBLE);
            } else {
                for (PushMessage pushMessage : messages) {
                    messagesLayout.addView(createMessageView(inflater, messagesLayout,
                            pushMessage.getText(), pushMessage.getDate()));
                }
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(vocabulary.get("push_list"))
                .setView(v)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The dialog's content is the fragment's view too, so isVisible() is true while the dialog shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mContentView;
    }

    /**
     * item_push_message with the date (hidden when empty) above the text.
     */
    private static View createMessageView(LayoutInflater inflater, ViewGroup parent, String text, String date) {
        View item = inflater.inflate(R.layout.item_push_message, parent, false);
        TextView dateTv = (TextView) item.findViewById(R.id.push_date_tv);
        TextView textTv = (TextView) item.findViewById(R.id.push_text_tv);
        textTv.setText(text);
        if (TextUtils.isEmpty(date)) {
            dateTv.setVisibility(View.GONE);
        } else {
            dateTv.setText(date);
        }
        return item;
    }
}
