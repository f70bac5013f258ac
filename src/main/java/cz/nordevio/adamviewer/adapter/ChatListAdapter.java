package cz.nordevio.adamviewer.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.base.BaseListAdapter;
import cz.nordevio.adamviewer.model.Chat;
import cz.nordevio.adamviewer.util.Utils;

import java.util.List;

/**
 * Messages of a chat section, or one thread: the caller passes the thread as the parent message
 * followed by its replies, and gives the parent separately so its row can be told apart. Which
 * parts a row shows (nickname, title, reply count) follows the chat's settings.
 */
public class ChatListAdapter extends BaseListAdapter<Chat.Message> {

    public static final String TAG = ChatListAdapter.class.getSimpleName();

    /** Left indent of a reply row inside a thread, in dp. */
    private static final int REPLY_INDENT_DP = 24;

    private boolean mSectionMode;
    private Chat.Message mParent;
    private Chat mChat;

    public ChatListAdapter(BaseFragmentActivity activity) {
        super(activity);
    }

    /**
     * @param messages    rows in display order (in a thread: the parent first, then its replies)
     * @param sectionMode true when the rows are the top-level messages of a section
     * @param parent      the thread's parent message, or null in section mode
     * @param chat        the chat whose settings decide what a row shows
     */
    public void setData(List<Chat.Message> messages, boolean sectionMode, Chat.Message parent, Chat chat) {
        mSectionMode = sectionMode;
        mParent = parent;
        mChat = chat;
        super.setData(messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Chat.Message message = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_chat_message, parent, false);
            holder = new ViewHolder();
            holder.nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
            holder.title = (TextView) convertView.findViewById(R.id.chat_title);
            holder.content = (TextView) convertView.findViewById(R.id.chat_content);
            holder.photo = (ImageView) convertView.findViewById(R.id.chat_photo);
            holder.date = (TextView) convertView.findViewById(R.id.chat_date);
            holder.replies = (TextView) convertView.findViewById(R.id.chat_replies);
            holder.paddingLeft = convertView.getPaddingLeft();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setOptionalText(holder.nickname, mChat.isNickname() ? message.getNickname() : null);
        setOptionalText(holder.title, mChat.isTitle() ? message.getTitle() : null);
        setOptionalText(holder.content, message.getContent());
        setOptionalText(holder.date, isEmpty(message.getDate()) ? null : Utils.getDateTime(message.getDate()));

        // The reply count is shown on top-level messages (section rows and the thread's parent).
        if (mChat.isReply() && (mSectionMode || message == mParent)) {
            holder.replies.setText(String.valueOf(message.getMessages().size()));
            holder.replies.setVisibility(View.VISIBLE);
        } else {
            holder.replies.setVisibility(View.GONE);
        }

        // The parent of an opened thread is emphasised; its replies are indented below it.
        boolean reply = mParent != null && message != mParent;
        holder.content.setTypeface(null, message == mParent ? Typeface.BOLD : Typeface.NORMAL);
        int indent = reply ? (int) (REPLY_INDENT_DP * getContext().getResources().getDisplayMetrics().density + 0.5f) : 0;
        convertView.setPadding(holder.paddingLeft + indent, convertView.getPaddingTop(),
                convertView.getPaddingRight(), convertView.getPaddingBottom());

        final String photo = message.getPhoto();
        if (!isEmpty(photo)) {
            holder.photo.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(photo.trim()).into(holder.photo);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), PhotoActivity.class);
                    intent.putExtra("image_url", photo.trim());
                    getContext().startActivity(intent);
                }
            });
        } else {
            holder.photo.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** Shows the text, or hides the view when there is nothing to show. */
    private static void setOptionalText(TextView view, String text) {
        if (isEmpty(text)) {
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static class ViewHolder {
        TextView nickname;
        TextView title;
        TextView content;
        ImageView photo;
        TextView date;
        TextView replies;
        int paddingLeft;
    }
}
