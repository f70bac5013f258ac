package cz.nordevio.adamviewer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.fragment.ChatFragment;
import cz.nordevio.adamviewer.fragment.ChatSectionFragment;
import cz.nordevio.adamviewer.fragment.ContactFragment;
import cz.nordevio.adamviewer.fragment.FormFragment;
import cz.nordevio.adamviewer.fragment.HtmlFragment;
import cz.nordevio.adamviewer.fragment.LinkFragment;
import cz.nordevio.adamviewer.fragment.OrderFragment;
import cz.nordevio.adamviewer.fragment.PageFragment;
import cz.nordevio.adamviewer.fragment.PhotoFragment;
import cz.nordevio.adamviewer.fragment.ReservationFragment;
import cz.nordevio.adamviewer.fragment.WebViewFragment;
import cz.nordevio.adamviewer.model.Tab;

import java.util.List;

/**
 * Pager adapter that creates a fragment for each tab according to its type.
 * See the "getItem" function for the details.
 */
public class AdamPagerAdapter extends FragmentPagerAdapter {

	public static final String TAG = AdamPagerAdapter.class.getSimpleName();

	private String[] mTitle; // array of title for each tab
	private Tab.Type.Name[] mTabTypes; // array of type for each tab

	// List of all Tabs
	List<Tab> tabList;

	/**
	 * Constructor. This function will create the adapter of PagerAdapter type
	 * that is ready to use.
	 * 
	 * @param fm
	 *            FragmentManager
	 * @param title
	 *            String[] including the exact name of the tab
	 * @param tabTypes
	 *            type of each tab
	 * @param tabList
	 *            list of all tabs
	 */
	public AdamPagerAdapter(FragmentManager fm, String[] title, Tab.Type.Name[] tabTypes, List<Tab> tabList) {
		super(fm);
		this.mTitle = title;
		this.mTabTypes = tabTypes;
		this.tabList = tabList;
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment;
		switch (mTabTypes[position]) {
		case page:
			fragment = PageFragment.newInstance(position);
			break;

		case contact:
			fragment = ContactFragment.newInstance(position);
			break;

		case html:
			fragment = HtmlFragment.newInstance(position);
			break;

		case reservation:
			fragment = ReservationFragment.newInstance(position);
			break;

		case photo:
			fragment = PhotoFragment.newInstance(position);
			break;

		case order:
			fragment = OrderFragment.newInstance(position);
			break;

		case form:
			fragment = FormFragment.newInstance(position);
			break;
		case link:
			fragment = LinkFragment.newInstance(position);
			break;
		case webview:
			fragment = WebViewFragment.newInstance(position);
			break;
		case chat:
			// Only chat tabs read tabList. Their chat config decides between the tree view and a
			// single section.
			Tab currentTab = tabList.get(position);
			if (currentTab.getChat().isTreeSection()) {
				fragment = ChatFragment.newInstance(position);

			} else {
				// Opens the section directly with the fixed arguments 0 and -1, plus the tab
				// position.
				fragment = ChatSectionFragment.newInstance(0, -1, position);

			}
			break;

		// Any tab type not listed above falls back to an order fragment.
		default:
			fragment = OrderFragment.newInstance(position);
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// The page count comes from the titles alone.
		return mTitle.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitle[position];
	}
}
