/*
 * Adapter that shows a blog article as a list of rows, each one a BlogItem of one of five types.
 * setData stores the time setting and a display setting and hands the list to the base class,
 * whose getItem gives getView its rows. getView picks a layout by the item's type. Html rows reuse
 * a recycled view that carries an HtmlViewHolder tag, while title, image and date rows inflate a
 * new untagged view on every call. Image rows load a medium-size picture and open PhotoActivity
 * with the full-size one on tap.
 */
package cz.nordevio.adamviewer.adapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.PhotoActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.base.BaseListAdapter;
import cz.nordevio.adamviewer.model.Image;
import cz.nordevio.adamviewer.model.Tab;

import java.util.List;

// BlogListAdapter needs to extend BaseListAdapter class
// The data list needs to be initialized using super.setData(...)
public class BlogListAdapter extends BaseListAdapter<BlogListAdapter.BlogItem> {

	public static final String TAG = BlogListAdapter.class.getSimpleName();

	public BlogListAdapter(BaseFragmentActivity activity) {
		super(activity);
	}

	private Tab.Config.Display mDisplayType;
	private Tab.Config.ShowTime mShowTime;
	private List<BlogItem> mBlogList;

	public void setData(List<BlogItem> pageList, Tab.Config.Display mDisplayType, Tab.Config.ShowTime mShowTime) {
		// mShowTime decides whether date rows show their text; the row list itself is kept by the
		// base class.
		this.mShowTime = mShowTime;
		this.mDisplayType =  mDisplayType;
		super.setData(pageList);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BlogItem item = getItem(position);

		// this blog list should take an array of objects. Each object represents one of following:
		// 1. Html
		// 2. Title
		// 3. Image for header - larger thumb
		// 4. Image
		// 5. Date

		// Section 1 - Html
		if (item.getType() == BlogItem.Type.html) {
			// Only views created in this branch get a tag; views of the other types have none, so
			// a recycled title, image or date view fails the tag check and a new html view is
			// inflated.
			HtmlViewHolder holder;

			// reuse existing Views
			if (convertView == null || convertView.getTag() == null) {
				convertView = getInflater().inflate(R.layout.item_blog_list_content_html, null);

				holder = new HtmlViewHolder();
				holder.webView = ((WebView) convertView.findViewById(R.id.webview));

				convertView.setTag(holder);
			} else {
				holder = (HtmlViewHolder) convertView.getTag();
			}

			// update content of reused View
			if (item != null) {
				// Colours come from the app config held by AdamApp. The WebView gets the secondary
				// background, and the HTML is wrapped in a div plus a td/th style rule, so both
				// body text and table cells use the secondary font colour.
				holder.webView.setBackgroundColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgSecondary());
				String color = AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondaryString();
				holder.webView.loadDataWithBaseURL(null, "<style>td, th {color: "+color+"}</style><div style='color:" + color + "'>" + item.getHtml() + "</div>", "text/html", "utf-8", null);
			}
		}

		// Section 2 - TITLE
		if (item.getType() == BlogItem.Type.title) {
			convertView = getInflater().inflate(R.layout.item_blog_list_title, null);

			TextView subTitle = (TextView) convertView.findViewById(R.id.title);
			subTitle.setText(item.getTitle());
		}

		// Section 3 - IMAGE header
		if (item.getType() == BlogItem.Type.headerImage) {
			convertView = getInflater().inflate(R.layout.item_blog_list_image, null);

			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			// The list shows the medium size, its URL trimmed of surrounding spaces; the tap
			// handler below passes the full-size URL to PhotoActivity instead.
			Picasso.with(getContext()).load(item.getImage().getMedium().getUrl().trim()).into(iv);


			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), PhotoActivity.class);
					intent.putExtra("image_url", item.getImage().getFull().getUrl());

					getContext().startActivity(intent);
				}
			});
		}

		// Section 4 - image
		if (item.getType() == BlogItem.Type.image) {
			convertView = getInflater().inflate(R.layout.item_blog_list_content_image, null);

			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			// Works like the header image, but uses the content image layout.
			Picasso.with(getContext()).load(item.getImage().getMedium().getUrl().trim()).into(iv);


			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), PhotoActivity.class);
					intent.putExtra("image_url", item.getImage().getFull().getUrl());

					getContext().startActivity(intent);
				}
			});
		}


		// Section 5 - date
		if (item.getType() == BlogItem.Type.date) {
			// With ShowTime.no the date row is still inflated, only with empty text, so the row
			// stays in the list.
			if (mShowTime == Tab.Config.ShowTime.no) {
				//here some kind of empty layout with no text
				convertView = getInflater().inflate(R.layout.item_blog_list_date, null);

				TextView tv = (TextView) convertView.findViewById(R.id.tv1);
				tv.setText("");

			} else {
				convertView = getInflater().inflate(R.layout.item_blog_list_date, null);

				TextView tv = (TextView) convertView.findViewById(R.id.tv1);
				tv.setText(item.getDate());

			}
		}

		// The types exclude each other, so at most one section above has run and set the returned
		// view.
		return convertView;
	}

	// holder for item view - item_blog_list_content_html.xml
	private static class HtmlViewHolder {
		WebView webView;
	}

	/**
	 * Data for one row; getView reads only the field that matches type: html for html, title for
	 * title, image for headerImage and image, date for date.
	 */
	public static class BlogItem {

		public BlogItem() {

		}

		private Image image;
		private String html;


		private Type type;
		private String title;
		private String date;

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
		}

		public String getHtml() {
			return html;
		}

		public void setHtml(String html) {
			this.html = html;
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public enum Type {

			headerImage, html, image, title, date
		}


	}

}
