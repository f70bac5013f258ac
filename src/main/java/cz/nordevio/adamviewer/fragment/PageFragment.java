/*
 * Lists the pages of one tab, chosen by the "position" argument, as a plain, image or modern list,
 * or as a flattened blog feed. onViewCreated renders at once from held data or starts a download,
 * and pull-to-refresh downloads again. onJsonDownload stores the tab in tabSaved and its pages in
 * pageList, restarts the banner rotation, refreshes the menu and builds the adapter. The search
 * box reads tabSaved and pageList to rebuild a filtered adapter on every keystroke. A Timer thread
 * cycles the banners and hands each switch to the UI thread, and onDestroyView stops it.
 */
package cz.nordevio.adamviewer.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.adapter.BlogListAdapter;
import cz.nordevio.adamviewer.adapter.BlogListAdapter.BlogItem;
import cz.nordevio.adamviewer.adapter.PageSearchListAdapter;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.Banner;
import cz.nordevio.adamviewer.model.ColorSchema;
import cz.nordevio.adamviewer.model.Content;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Page;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.model.Tab.Config.Display;
import cz.nordevio.adamviewer.model.Tab.Config.ShowTime;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AdamLog;
import cz.nordevio.adamviewer.util.Utils;
import cz.nordevio.adamviewer.view.EditText;
import cz.nordevio.adamviewer.view.GraphicsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class PageFragment extends BaseFragment implements OnJsonDownlodListener {

  public static final String TAG = PageFragment.class.getSimpleName();
  
  @InjectView(R.id.banner)
  private ImageView mBannerView;
  
  @InjectView(R.id.list)
  private PullToRefreshListView mList;
  
  @InjectView(R.id.no_content)
  private TextView mNoContent;
  
  @InjectView(R.id.search_layout)
  private View searchLayout;
  
  @InjectView(R.id.search_et)
  private EditText searchEt;
  
  @InjectView(R.id.search_image)
  private ImageView searchImage;
  
  /**
   * Inner part of mHeaderView, made visible when addHeader fills the header.
   */
  private View mListHeader;
  
  /**
   * Header row for the modern_list display, showing the first page with a large image. It is
   * removed before each rebuild, so it is never added twice.
   */
  private View mHeaderView;
  
  private View mSearchView;
  
  private TextView mTitleHeader;
  
  private TextView mSubtitleHeader;
  
  private ImageView mImageHeader;
  
  /**
   * Cancelled whenever a new rotation starts and in onDestroyView, so at most one banner timer
   * runs.
   */
  private Timer mBannerTimer;
  
  /**
   * Null until the first onJsonDownload. The search watcher ignores input and the menu offers
   * search while it is null.
   */
  Tab tabSaved;
  
  /**
   * Banner rotation period in milliseconds: 10000 ms switches the banner every 10 seconds.
   */
  public final long BANNER_SWITCH_TIME = 10000;
  
  public static PageFragment newInstance(int position) {
    PageFragment f = new PageFragment();

    Bundle args = new Bundle();
    args.putInt("position", position);
    f.setArguments(args);
    
    return f;
  }
  
  /**
   * Creating the view for the fragments
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    final View v = inflater.inflate(R.layout.fragment_page, container, false);
    // The header views are inflated once here and reused on every rebuild of the list.
    mHeaderView = inflater.inflate(R.layout.image_list_header, null);
    mSearchView = inflater.inflate(R.layout.search_list_header, null);
    
    mListHeader = mHeaderView.findViewById(R.id.image_list_header_view);
    mTitleHeader = (TextView) mHeaderView.findViewById(R.id.title);
    mImageHeader = (ImageView) mHeaderView.findViewById(R.id.image);
    mSubtitleHeader = (TextView) mHeaderView.findViewById(R.id.subtitle);
      
    
    return v;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    // The search bar starts hidden and is toggled from the options menu.
    searchLayout.setVisibility(View.GONE);
    
    MobileApps mobileApps = getMobileApps();
    if (mobileApps != null) {
      onJsonDownload(mobileApps);
    } else {
      AdamClient.getInstance().getMobileAppsData(
          getAdamApp().getUrl(), this);
    }
    // A refresh downloads again into this fragment, and onJsonDownload or onErrorDownload ends the
    // refresh indicator.
    mList.setOnRefreshListener(new OnRefreshListener <ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase <ListView> refreshView) {
        // Pull-to-refresh downloads again, and onJsonDownload or onErrorDownload ends the
        // refresh indicator.
        AdamClient.getInstance().getMobileAppsData(
            getAdamApp().getUrl(), PageFragment.this);
      }
    });
    
    final Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
    searchEt.setHint(vocabulary.get("page_search_hint"));
    searchEt.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, final int i3) {
        // Typing before the first data arrives changes nothing, because no tab is stored yet.
        if (tabSaved != null) {
        
        Tab.Config.Display display = tabSaved.getConfig().getDisplay();
        final int tabPosition = getArguments().getInt("position");
        
        // Matching is a lower-case substring test on title or subtitle, so "News" matches a title
        // "Latest news". Empty text matches every page, which brings back the whole list.
        String s = charSequence.toString().toLowerCase();
        
        final List<Page> pageListFiltered = new ArrayList<Page>();
        // Records each match's index in pageList, so a row in the filtered list still opens the
        // right page. For matches at j = 2 and j = 5, the second filtered entry maps to 5.
        final List<Integer> pageListPositions = new ArrayList<Integer>();
        for (int j = 0 ; j < pageList.size(); j++) {
          Page p = pageList.get(j);
          if (p.getTitle().toLowerCase().contains(s) || p.getSubtitle().toLowerCase().contains(s)) {
            pageListFiltered.add(p);
            pageListPositions.add(j);
          }
        }
        
        // Any image header from an earlier rebuild is dropped before the list is rebuilt.
        if (tabSaved.getConfig().getDisplay() == Display.modern_list && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          ListView listView = mList.getRefreshableView();
          listView.removeHeaderView(mHeaderView);
        }
        
        // The modern header returns only when the search text is empty, so filtered results show
        // as plain rows.
        if (tabSaved.getConfig().getDisplay() == Display.modern_list && s.length() == 0) {
          ListView listView = mList.getRefreshableView();
          addHeader(listView, pageListFiltered);
        }
        ShowTime showTime = tabSaved.getConfig().getShowTime();
        // Search results for modern_list use image_list rows, because the large header is left
        // out.
        if (display != null && (display.equals(Display.image_list) || display.equals(Display.modern_list) || display.equals(Display.list))) {
          if (display.equals(Display.modern_list)) {
            display = Display.image_list;
          }
          final PageSearchListAdapter pageAdapter = new PageSearchListAdapter(getBaseActivity());
          pageAdapter.setData(pageListFiltered, display, showTime);
          mList.setAdapter(pageAdapter);
          
          mList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
              ((MainActivity) getActivity())
                .replaceFragment(PageDetailFragment.newInstance(pageListPositions.get(position - 1), tabPosition), 
                    PageDetailFragment.TAG, true);
                
            }
          });
        }
        
        
        }
        
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });  
    
  }
  
  /**
   * Shows the first page of the list as the header row and removes that page from the list passed
   * in, so the adapter shows only the rest. Callers must pass a list they own. An empty list
   * leaves the header off.
   */
  private void addHeader(ListView listView, List<Page> pageList) {
    listView.removeHeaderView(mHeaderView);
    if (pageList.size() > 0) {
      listView.addHeaderView(mHeaderView);
      final Page page = pageList.get(0);
      final String image = Utils.getImageUrl(page, Utils.ImageSize.full);
        if (image != null) {
          Picasso.with(getActivity()).load(image).into(mImageHeader);
        }
        mTitleHeader.setText(page.getTitle());
        // A blank subtitle hides the subtitle view, and a later header page with a subtitle shows
        // it again.
        if (page.getSubtitle().trim().length() > 0) {
          mSubtitleHeader.setText(page.getSubtitle());
          mSubtitleHeader.setVisibility(View.VISIBLE);
        } else {
          mSubtitleHeader.setVisibility(View.GONE);
        }
        mSubtitleHeader.setText(page.getSubtitle());
        mListHeader.setVisibility(View.VISIBLE);
        // remove takes the first occurrence, which is the page just placed in the header.
        pageList.remove(page);
    }
  }
  
  private void addSearchHeader(ListView listView, List<Page> pageList) {
    listView.addHeaderView(mSearchView);
  }
  
  
  
  
  /**
   * Stops the banner timer so no banner switch tries to reach the activity after the view is gone.
   */
  @Override
  public void onDestroyView() {
    if (mBannerTimer != null) {
      mBannerTimer.cancel();
    }
    super.onDestroyView();
  }

  /**
   * Without app data the menu waits for the download: onJsonDownload stores the data and calls
   * invalidateOptionsMenu.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Without app data the menu waits for the download: onJsonDownload stores the data and builds
    // the menu again.
    if (getMobileApps() == null) {
      return;
    }
    menu.clear();
    inflater.inflate(R.menu.uni_menu, menu);
    ArrayList<Integer> menuItems = new ArrayList<Integer>();
    // The search entry is offered for every display except blog, and also before the tab has
    // loaded.
    if (tabSaved == null || tabSaved.getConfig().getDisplay() != Display.blog) {
      menuItems.add(MainActivity.ACTION_SEARCH);
    }
    menuItems.add(MainActivity.ACTION_PUSH);
    // The feedback entry appears only when the app data includes feedback.
    if (getMobileApps().getFeedback() != null) {
      menuItems.add(MainActivity.ACTION_FEEDBACK);
    }
    if (AdamApp.getInstance().getMobileApps().getClient() != null) {
      if (AdamApp.getInstance().getMobileApps().getClient().isLogged()) {
        menuItems.add(MainActivity.ACTION_CLIENT_LOGOUT);
      } else {
        menuItems.add(MainActivity.ACTION_CLIENT_LOGIN);
      }
    }
    createOptionMenu(menu, menuItems);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * The search item is recognised by its title, so its title must equal the vocabulary text for
   * "other_search". Every selection still goes on to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
    if (item.getTitle().equals(vocabulary.get("other_search"))) {
      if (searchLayout.getVisibility() == View.GONE) {
        searchLayout.setVisibility(View.VISIBLE);
      } else {
        searchLayout.setVisibility(View.GONE);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Cancels the earlier timer first, so a refresh does not leave two rotations running. The first
   * banner shows at once (delay 0), then the next every BANNER_SWITCH_TIME. A tab without banners
   * hides the banner view.
   */
  private void setBannerTimer(Tab tab) {
    if (mBannerTimer != null) {
      mBannerTimer.cancel();
    }
    if (tab.getBannerList().size() > 0) {
      mBannerTimer = new Timer();
      mBannerTimer.schedule(new BannerTimerTask(tab.getBannerList()), 0, BANNER_SWITCH_TIME);
    } else {
      mBannerView.setVisibility(View.GONE);
    }
  }
  
  private void switchBanner(final Banner banner) {
    AdamLog.i(TAG, "switch banner");
    // TimerTask runs on the timer's own thread, so view changes are posted to the UI thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The banner is scaled to the screen width and keeps its aspect ratio. A 540 x 100 banner
        // on a 1080-pixel-wide screen gives a quotient of 2.0 and a height of 200. The float cast
        // stops integer division.
        float bannerQuotient = (float) Utils.getScreenDimensions(getBaseActivity()).x / banner.getWidth();
        mBannerView.setLayoutParams(new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            (int) (banner.getHeight() * bannerQuotient)
            ));
        mBannerView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A banner with an empty link does nothing when tapped.
            if (!banner.getLink().isEmpty()) {
              Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLink()));
              startActivity(webIntent);
            }
          }
        });
        Picasso.with(getActivity()).load(banner.getUrl()).into(mBannerView);  
      }
    });
  }
  
  /**
   * Cycles through the banner list: with three banners, the runs show 0, 1, 2, 0, 1 and so on. It
   * expects a non-empty list, as setBannerTimer ensures.
   */
  class BannerTimerTask extends TimerTask {
    
    private List<Banner> mBannerList;
    private int bannerPosition = 0;
    
    public BannerTimerTask(List<Banner> bannerList) {
      mBannerList = bannerList;
    }
    @Override
    public void run() {
      switchBanner(mBannerList.get(bannerPosition));
      if (bannerPosition + 1 < mBannerList.size()) {
        bannerPosition++;
      } else {
        bannerPosition = 0;    
      }
    }
    
  }
  
  
  /**
   * The tab's page list from the latest onJsonDownload. The search filter indexes into it, and the
   * indices it records refer to it.
   */
  List <Page> pageList;

  /**
   * Implementing OnJsonDownlodListener
   */
  @Override
  public void onJsonDownload(MobileApps mobileApps) {
    // The screen was left before the answer came. Coming back builds it again in onViewCreated.
    if (getView() == null) {
      return;
    }
    // Downloaded data is stored in the app only when none is held yet. This method still renders
    // from the data it was given.
    if (getMobileApps() == null) {
      getAdamApp().setMobileApps(mobileApps);
    }
    final Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
    final int tabPosition = getArguments().getInt("position");
    final Tab tab = mobileApps.getTabList().get(tabPosition);
    ListView listView = mList.getRefreshableView();
    // Drops any earlier image header before the list is rebuilt, on Honeycomb and later only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      listView.removeHeaderView(mHeaderView);
    }
    
    setBannerTimer(tab);
    ColorSchema colorSchema = mobileApps.getConfig().getColorSchema();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mList.setDividerDrawable(new ColorDrawable(colorSchema.getBgPrimary()));
    }
    searchImage.setImageDrawable(GraphicsHelper.getColoredDrawable(getActivity(), R.drawable.abc_ic_search_api_holo_light, 
        AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontPrimary(), false));
    // Stored before the menu is invalidated, so the menu rebuild sees this tab's display and can
    // hide search for blogs.
    pageList  = tab.getPageList();
    tabSaved = tab;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getActivity().invalidateOptionsMenu();
    }
    // A tab without pages hides the list and shows the no-content text in its place.
    if (pageList.size() == 0) {
      mList.setVisibility(View.GONE);
      mNoContent.setVisibility(View.VISIBLE);
    } else {
      mList.setVisibility(View.VISIBLE);
      mNoContent.setVisibility(View.GONE);
      
      // A copy, because addHeader removes the header page from the list it gets, and pageList must
      // keep every page for search.
      List<Page> pageListCopy = new ArrayList<Page>(pageList);
      Display display = tab.getConfig().getDisplay();
      ShowTime showTime = tab.getConfig().getShowTime();
      if (display == Display.modern_list && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        addHeader(listView, pageListCopy);
      }
      
      Log.d("test", "display" + display);
      // The three list displays share PageSearchListAdapter. Any other display, including null,
      // falls through to the blog feed.
      if (display != null && (display.equals(Display.image_list) || display.equals(Display.modern_list) || display.equals(Display.list))) {
        final PageSearchListAdapter pageAdapter = new PageSearchListAdapter(getBaseActivity());
        mList.setAdapter(pageAdapter);
        pageAdapter.setData(pageListCopy, display, showTime);
        
        mList.setOnItemClickListener(new OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
            ((MainActivity) getActivity())
              .replaceFragment(PageDetailFragment.newInstance(position - 1, tabPosition), 
                  PageDetailFragment.TAG, true);
              
          }
        });
      } 
      else { // BLOG  
        // Each page becomes a run of feed items: title, header image, then every html or image
        // content block in order, then the date. Other content types are skipped. A page with a
        // title, no image, content [html, image] and a date gives four items.
        List<BlogItem> blogList = new ArrayList<BlogItem>();
        for (Page page : pageListCopy) {
          if (page.getTitle() != null) {
            BlogItem bi = new BlogItem();
            bi.setType(BlogItem.Type.title);
            bi.setTitle(page.getTitle());
            blogList.add(bi);
          }
          if (page.getImage() != null) {
            BlogItem bi = new BlogItem();
            bi.setType(BlogItem.Type.headerImage);
            bi.setImage(page.getImage());
            blogList.add(bi);
          }
          for (Content content : page.getContentList()) {
            if (content.getType() == Content.Type.html) {
              BlogItem bi = new BlogItem();
              bi.setType(BlogItem.Type.html);
              bi.setHtml(content.getHtml());
              blogList.add(bi);
            }
            if (content.getType() == Content.Type.image) {
              BlogItem bi = new BlogItem();
              bi.setType(BlogItem.Type.image);
              bi.setImage(content.getImage());
              blogList.add(bi);
            }
          }
          
          if (page.getDateFromMoreNice() != null) {
            BlogItem bi = new BlogItem();
            bi.setType(BlogItem.Type.date);
            bi.setDate(page.getDateFromMoreNice());
            blogList.add(bi);
            
          }
          
        }
        // Blog items are laid out without dividers between them.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        BlogListAdapter blogListAdapter = new BlogListAdapter((BaseFragmentActivity) getActivity());
        blogListAdapter.setData(blogList, display, showTime);
        mList.setAdapter(blogListAdapter);
      }
    }
    // Ends the refresh indicator after the first load as well as after a pull-to-refresh.
    mList.onRefreshComplete();
 
  }

  @Override
  public void onErrorDownload(String messageRes) {
    // The error is shown only while the view still exists. Otherwise the answer came after the
    // user left the screen.
    if (getView() != null) {
      mList.onRefreshComplete();
      showAlertCrouton(messageRes);
    }
  }
}
