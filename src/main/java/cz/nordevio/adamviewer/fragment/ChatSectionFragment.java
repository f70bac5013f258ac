/*
 * Shows one chat section of a tab as a pull-to-refresh list, or one message with its replies, and
 * lets the user post a new message with an optional picture. The screen is filled from the app
 * data. When that data is not loaded yet, it is downloaded, and onJsonDownload builds the list,
 * rebuilds the options menu and wires the send form through initSending. Sending runs in the Task
 * background job. On success it downloads the app data again, which goes back through
 * onJsonDownload and rebuilds the list with the new post. A picked or captured picture stays in
 * picturePath until it is sent or cancelled, and it goes with the message as the photo parameter.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.adapter.ChatListAdapter;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.Chat;
import cz.nordevio.adamviewer.model.ChatMessageRequest;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AppPreferences;
import cz.nordevio.adamviewer.util.Helper;
import cz.nordevio.adamviewer.view.Button;
import cz.nordevio.adamviewer.view.EditText;
import cz.nordevio.adamviewer.view.GraphicsHelper;
import cz.nordevio.adamviewer.view.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ChatSectionFragment extends BaseFragment implements OnJsonDownlodListener {

    public final static String TAG = ChatSectionFragment.class.getSimpleName();

    @InjectView(R.id.list)
    private PullToRefreshListView list1;
    @InjectView(R.id.content_et)
    private EditText contentEt;
    @InjectView(R.id.nicmame_et)
    private EditText nicmameEt;
    @InjectView(R.id.title_et)
    private EditText titleEt;
    @InjectView(R.id.submit_button)
    private Button buttonSubmit;
    @InjectView(R.id.button_image_picker)
    private Button buttonImagePicker;
    @InjectView(R.id.buttonSetMessageLayoutVisible)
    private Button buttonSetMessageLayoutVisible;
    @InjectView(R.id.new_message_layout)
    private LinearLayout newMessageLayout;
    @InjectView(R.id.image_picker_layout)
    private LinearLayout imagePickerLayout;
    @InjectView(R.id.progress1)
    private ProgressBar progress1;
    @InjectView(R.id.iv1)
    private ImageView imageView1;

    /**
     * Where the camera is asked to write its picture; onActivityResult reads the path from it
     * after a camera result.
     */
    Uri selectedUri;
    /**
     * Local path of the chosen picture, sent as the photo parameter; null or empty means the
     * message goes without a picture.
     */
    String picturePath;
    /**
     * Request codes that tell camera and gallery results apart in onActivityResult.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int RESULT_LOAD_IMAGE = 2;


    /**
     * position is the index of the tab in the app data, sectionPosition the index of the section
     * in that tab's chat, and messageId is -1 for the whole section or the id of one message to
     * show with its replies.
     */
    public static ChatSectionFragment newInstance(int sectionPosition, int messageId, int position) {
        ChatSectionFragment fragment = new ChatSectionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sectionPosition", sectionPosition);
        bundle.putInt("messageId", messageId);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_section, null);
        Log.d("test", "chat section fragment");
        return v;
    }


    /**
     * Hints and button labels are read by key from the vocabulary stored in preferences.
     */
    void setLanguage() {
        Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        contentEt.setHint(vocabulary.get("chat_message"));
        nicmameEt.setHint(vocabulary.get("chat_nickname"));
        titleEt.setHint(vocabulary.get("chat_title"));
        buttonSubmit.setText(vocabulary.get("chat_send_message"));
        buttonImagePicker.setText(vocabulary.get("chat_select_picture"));
        buttonSetMessageLayoutVisible.setText(vocabulary.get("chat_add_message"));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must hold focus to get key events, otherwise the back key listener below
        // never runs.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first closes an open new-message form and consumes the key; when the form
                // is hidden, returning false leaves back to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d("test", "listener section chatfragment");
                    if (newMessageLayout.getVisibility() == View.VISIBLE) {
                        newMessageLayout.setVisibility(View.GONE);
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            }
        });


        // Data the app already holds builds the screen at once; otherwise it is downloaded and
        // onJsonDownload runs when it comes.
        if (getMobileApps() == null) {
            AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), this);
        } else {
            onJsonDownload(getMobileApps());
        }

        setLanguage();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without app data the menu waits for the download: onJsonDownload stores the data and
        // builds the menu again.
        if (getMobileApps() == null) {
            return;
        }
        // Clearing first means each rebuild starts from the chat menu alone.
        menu.clear();
        inflater.inflate(R.menu.chat, menu);
        MenuItem feedbackMenu = menu.findItem(R.id.action_feedback_button);
        // Feedback is offered only when the app data has a feedback entry.
        if (getMobileApps().getFeedback() != null) {
            feedbackMenu.setVisible(true);
        } else {
            feedbackMenu.setVisible(false);
        }
        // Both icons are tinted with the primary font colour of the app's colour scheme.
        menu.findItem(R.id.action_feedback_button).setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(), R.drawable.icon_feedback, AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()));
        menu.findItem(R.id.action_push_button).setIcon(GraphicsHelper.getColoredActionBarIcon(getActivity(), R.drawable.icon_notification, AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void refreshFragmentContent() {
        // Shows the activity spinner and downloads the app data again, which comes back through
        // onJsonDownload.
        getActivity().setProgressBarIndeterminateVisibility(true);
        AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), this);
    }


    @Override
    public void onJsonDownload(MobileApps apps) {
        AdamApp.getInstance().setMobileApps(apps);
        // The screen was left before the answer came. The stored data builds it on the next
        // opening.
        if (getView() == null) {
            return;
        }
        getActivity().supportInvalidateOptionsMenu();
        final int pos = getArguments().getInt("position");
        final int sectionPosition = getArguments().getInt("sectionPosition");
        final int messageId = getArguments().getInt("messageId");
        // The tab and section are looked up by the indexes passed to newInstance.
        final Tab tab = apps.getTabList().get(pos);

        // The picture controls are hidden when the chat takes no photos.
        if (!tab.getChat().isPhoto()) {
            imagePickerLayout.setVisibility(View.GONE);
        }

        // The old adapter is dropped before the new one is built, so each run replaces the list.
        list1.setAdapter(null);
        // A pull on the list downloads the app data again, and this method runs once more with the
        // result.
        list1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), ChatSectionFragment.this);
            }
        });
        List<Chat.Message> list = null;
        final ChatListAdapter adapter = new ChatListAdapter(getBaseActivity());
        // For a thread, the list is the chosen message followed by its replies, and the adapter
        // gets false and the message itself. For example, message 7 with replies a and b gives [7,
        // a, b]. When no message in the section has the id, the adapter gets no data.
        if (messageId != -1) {
            Chat.Section section = apps.getTabList().get(pos).getChat().getSections().get(sectionPosition);
            List<Chat.Message> allList = section.getMessages();
            for (Chat.Message message : allList) {
                if (message.getId() == messageId) {
                    list = new ArrayList<Chat.Message>();
                    list.add(message);
                    for (Chat.Message m2 : message.getMessages()) {
                        list.add(m2);
                    }
                    adapter.setData(list, false, message, tab.getChat());
                    break;
                }
            }
        } else {
            // For a whole section, the list is the section's own messages, and the adapter gets
            // true with no parent message.
            Chat.Section section = apps.getTabList().get(pos).getChat().getSections().get(sectionPosition);
            list = section.getMessages();
            adapter.setData(list, true, null, tab.getChat());
        }
        // Kept in a final variable so the click listener below can map a row back to its message.
        final List<Chat.Message> clickMessages = list;
        list1.setAdapter(adapter);

        // Rows are shifted by one against the message list, so the row at position 1 opens the
        // message at index 0 in a new ChatSectionFragment for that message id.
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //otevrit replay jen pokud je hlavni zprava
                if (messageId == -1 && tab.getChat().isReply()) {
                    ((MainActivity) getActivity()).replaceFragment(ChatSectionFragment.newInstance(sectionPosition, clickMessages.get(position - 1).getId(), pos), ChatSectionFragment.TAG, true);
                }
            }
        });
        // The send form gets the section's id, not its position, so the request names the section
        // by id.
        initSending(tab, apps.getTabList().get(pos).getChat().getSections().get(sectionPosition).getId(), messageId);

        // Ends the pull-to-refresh animation when this run came from a pull.
        list1.onRefreshComplete();

        list1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onErrorDownload(String message) {
        // The list is touched only while the view exists; an error that comes after the screen was
        // left is dropped.
        if (getView() != null) {
            list1.onRefreshComplete();
            showAlertCrouton(message);
        }
    }


    /**
     * Wires the new-message form for the given tab, section id and message id. A messageId of -1
     * posts into the section; any other id is sent along as message_id.
     */
    void initSending(final Tab tab, final int sectionId, final int messageId) {
        final Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
        // Title and nickname fields appear only when the chat asks for them.
        titleEt.setVisibility(tab.getChat().isTitle() ? View.VISIBLE : View.GONE);
        nicmameEt.setVisibility(tab.getChat().isNickname() ? View.VISIBLE : View.GONE);

        // A nickname saved after an earlier post is filled in again.
        if (AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.CHAT_NICK).length() > 0) {
            nicmameEt.setText(AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.CHAT_NICK));
        }

        // Each click toggles the form between open and closed.
        buttonSetMessageLayoutVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newMessageLayout.getVisibility() == View.GONE) {
                    newMessageLayout.setVisibility(View.VISIBLE);
                } else {
                    newMessageLayout.setVisibility(View.GONE);
                }
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner replaces the send button until Task's onPostExecute brings the
                // button back, so a second send cannot start meanwhile.
                progress1.setVisibility(View.VISIBLE);
                buttonSubmit.setVisibility(View.GONE);
                ChatMessageRequest request = new ChatMessageRequest();
                request.setId(tab.getChat().getId());
                request.setKey(tab.getChat().getKey());
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("nickname", nicmameEt.getText().toString());
                params.put("content", contentEt.getText().toString());
                params.put("title", titleEt.getText().toString());
                // message_id is sent only for a reply, while section_id is sent every time.
                if (messageId != -1) {
                    params.put("message_id", "" + messageId);
                }
                params.put("section_id", "" + sectionId);
                // The photo parameter carries the local file path and is left out when no picture
                // is chosen.
                if (picturePath != null) {
                    if (picturePath.length() > 0) {
                        params.put("photo", picturePath);
                    }
                }
                request.setParams(params);
                Task task = new Task(request);
                task.execute();
            }
        });

        buttonImagePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Button button = (Button) v;
                // The button's text doubles as its state. While it reads the cancel label, a
                // picture is chosen and a click drops it; otherwise a click offers camera or
                // gallery.
                if (button.getText().equals(vocabulary.get("chat_picture_cancel"))) {
                    button.setText(vocabulary.get("chat_select_picture"));
                    imageView1.setVisibility(View.GONE);
                    picturePath = null;
                } else {
                    String items[] = {vocabulary.get("form_dialog_from_camera"), vocabulary.get("form_dialog_from_galery")};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(vocabulary.get("chat_select_picture"));
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Item 0 is the camera. It writes to photo.jpg in external storage,
                            // and selectedUri keeps that location for onActivityResult.
                            if (item == 0) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
                                Uri mImageCaptureUri = Uri.fromFile(file);
                                selectedUri = mImageCaptureUri;
                                Log.d("test", mImageCaptureUri.toString());
                                try {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                                    intent.putExtra("return-data", true);
                                    startActivityForResult(intent, PICK_FROM_CAMERA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                            } else {
                                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(i, RESULT_LOAD_IMAGE);
                            }
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current picture as it was.
        if (resultCode != Activity.RESULT_OK) {
            Log.d("test", ">>error");
        } else {
            Bitmap bitmap = null;
            Log.d("test", ">>resultCode " + resultCode + " requestCode " + requestCode);
            // The gallery answers with a content URI. Its DATA column is queried for the file path
            // that the send form needs.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                bitmap = Helper.shrinkmethod(picturePath, 200, 100);
                cursor.close();
            } else if (requestCode == PICK_FROM_CAMERA && selectedUri != null) {
                Uri selectedImage = selectedUri;
                picturePath = selectedImage.getPath();
                bitmap = Helper.shrinkmethod(picturePath, 100, 100);

            } else {
                // No picture came back (a gallery answer without data, or a camera file lost with
                // the screen), so the current picture stays.
                return;
            }
            // Once a picture is chosen, the picker button switches to the cancel label and the
            // preview is shown.
            buttonImagePicker.setText(Vocabulary.getFromPreferences(getActivity()).get("chat_picture_cancel"));
            imageView1.setImageBitmap(bitmap);
            imageView1.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Posts the message off the main thread and handles the server's answer back on it.
     */
    private class Task extends AsyncTask<String, Void, String> {
        ChatMessageRequest request;

        Task(ChatMessageRequest request) {
            this.request = request;
        }

        /**
         * A parse or I/O failure leaves the result as an empty string.
         */
        @Override
        protected String doInBackground(String... uri) {
            String result = "";
            try {
                result = AdamClient.getInstance().sendChatMessageMultipartRequest(request);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // The button and spinner are restored first, whatever the outcome.
            final Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
            progress1.setVisibility(View.GONE);
            buttonSubmit.setVisibility(View.VISIBLE);
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AdamResponse response = new AdamResponse(json);
            // A non-empty error text from the server is shown in a dialog, and the form keeps its
            // content for another try.
            if (getActivity() != null && response.getError() != null && response.getError().length() > 0) {
                new AlertDialog.Builder(getActivity()).setTitle(vocabulary.get("other_error")).setMessage(response.getError())
                        .setNeutralButton("OK", null).show();
            } else if (getActivity() != null) {
                // When a URL is set, the app data is downloaded again, which rebuilds the list
                // with the new post, and the form is closed.
                if (getAdamApp().getUrl().length() > 0) {
                    AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), ChatSectionFragment.this);
                    newMessageLayout.setVisibility(View.GONE);
                }
                // Saves the nickname for the next post, then clears the title, content and picture,
                // so the next message goes without it.
                AppPreferences.setPreferences(getActivity(), AppPreferences.Pref.CHAT_NICK, nicmameEt.getText().toString());
                titleEt.setText("");
                contentEt.setText("");
                imageView1.setVisibility(View.GONE);
                picturePath = null;
                buttonImagePicker.setText(vocabulary.get("chat_select_picture"));
                new AlertDialog.Builder(getActivity()).setMessage(response.getMessage())
                        .setNeutralButton("OK", null).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
