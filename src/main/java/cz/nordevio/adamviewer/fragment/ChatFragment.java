/*
 * Shows the sections of one chat tab and opens a section on tap. newInstance stores the tab
 * position in the arguments. Once the view exists, the fragment asks the base class for the app
 * data, and onJsonDownload fills the list from that tab's chat. onErrorDownload only reports the
 * message. Each row is drawn by the nested SectionAdapter.
 */
package cz.nordevio.adamviewer.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.base.BaseListAdapter;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Chat;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Entry screen of a tree-section chat tab: lists the chat's sections, and a tap opens that
 * section's messages in ChatSectionFragment.
 */
public class ChatFragment extends BaseFragment implements OnJsonDownlodListener {

    public static final String TAG = ChatFragment.class.getSimpleName();

    @InjectView(R.id.sections_list)
    private ListView mSectionList;

    /**
     * The position goes into the arguments bundle under "position". The bundle survives fragment
     * re-creation, and onJsonDownload reads the position back from it.
     */
    public static ChatFragment newInstance(int position) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so the
     * position must come only from the arguments.
     */
    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only once the view exists, because onJsonDownload writes into
        // mSectionList.
        loadMobileApps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createTabOptionMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onJsonDownload(MobileApps mobileApps) {
        // This is final so the click listener below can capture it and pass it on as the tab of
        // the opened section.
        final int tabPosition = getArguments().getInt("position");
        // The stored position indexes the loaded tab list directly, so it must match the tab order
        // the fragment was created from.
        Tab tab = mobileApps.getTabList().get(tabPosition);
        List<Chat.Section> sections = tab.getChat().getSections();

        // setDividerHeight comes after setDivider because setting a drawable resets the height to
        // the drawable's own. The 1 px line takes the schema's primary background colour.
        mSectionList.setDivider(new ColorDrawable(mobileApps.getConfig().getColorSchema().getBgPrimary()));
        mSectionList.setDividerHeight(1);

        // Each call sets a new adapter, so a repeated download replaces the rows instead of adding
        // to them.
        SectionAdapter adapter = new SectionAdapter(getBaseActivity());
        adapter.setData(sections);
        mSectionList.setAdapter(adapter);
        mSectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the row position is the section position.
                ChatSectionFragment f = ChatSectionFragment.newInstance(position, -1, tabPosition);
                // The transaction goes on the back stack, so Back returns from the section's
                // messages to this list.
                getBaseActivity().replaceFragment(f, ChatSectionFragment.TAG, true);
            }
        });
    }

    @Override
    public void onErrorDownload(String message) {
        // The error is only reported, and the list keeps whatever it showed before.
        showAlertCrouton(message);
    }

    /**
     * One row per section: its name and how many messages it holds.
     */
    private static class SectionAdapter extends BaseListAdapter<Chat.Section> {

        SectionAdapter(BaseFragmentActivity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and both text views are refilled on every
            // call, so no earlier section's values remain.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.item_chat_section, parent, false);
            }
            Chat.Section section = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.section_name);
            TextView count = (TextView) convertView.findViewById(R.id.section_count);
            name.setText(section.getName());
            // The count is the size of the section's message list at the moment the row is drawn.
            count.setText(String.valueOf(section.getMessages().size()));
            return convertView;
        }
    }
}
