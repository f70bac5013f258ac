/*
 * Builds an input form for one tab of the downloaded app data, posts the entered values and then
 * shows the returned voucher HTML in place of the form. onJsonDownload is the entry point. It
 * resets result and renders every item through addFormItem and the add* helpers, each of which
 * appends a FormObject that pairs the input view with its item. The submit click walks result in
 * that same order to build "i"+itemId parameters, clears the inputs and starts Task. Task's
 * onPostExecute chooses between an error dialog, storing and opening a voucher, or marking the
 * form as used. Photo items share the selected* fields between the chooser dialog and
 * onActivityResult. Voucher state persists in AppPreferences per form id, so it survives a rebuild
 * of the form.
 */
package cz.nordevio.adamviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.application.AdamApp;
import cz.nordevio.adamviewer.base.BaseFragment;
import cz.nordevio.adamviewer.listener.OnJsonDownlodListener;
import cz.nordevio.adamviewer.model.AdamResponse;
import cz.nordevio.adamviewer.model.Form;
import cz.nordevio.adamviewer.model.FormRequest;
import cz.nordevio.adamviewer.model.MobileApps;
import cz.nordevio.adamviewer.model.Tab;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.network.AdamClient;
import cz.nordevio.adamviewer.util.AppPreferences;
import cz.nordevio.adamviewer.util.Helper;
import cz.nordevio.adamviewer.view.AdamRadioButton;
import cz.nordevio.adamviewer.view.AdamTextView;
import cz.nordevio.adamviewer.view.Button;
import cz.nordevio.adamviewer.view.DropdownButton;
import cz.nordevio.adamviewer.view.EditText;
import cz.nordevio.adamviewer.view.ProgressBar;
import cz.nordevio.adamviewer.view.Spinner;
import cz.nordevio.adamviewer.view.TextViewPrimary;
import cz.nordevio.adamviewer.view.TextViewSecondary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Acts as the download listener, so AdamClient hands back MobileApps through onJsonDownload and
 * reports a failed download through onErrorDownload.
 */
public class FormFragment extends BaseFragment implements OnJsonDownlodListener {

	public static final String TAG = FormFragment.class.getSimpleName();

	/**
	 * Filled by RoboGuice view injection from fragment_form; every use in this class comes after
	 * super.onViewCreated. It shows the form name set in onJsonDownload.
	 */
	@InjectView(R.id.title)
	private TextViewPrimary formTitle;

	/**
	 * Shows the voucher HTML loaded by openVoucher.
	 */
	@InjectView(R.id.webview)
	private WebView webView;

	/**
	 * Opens the confirmation dialog in openVoucher; it is hidden once VOUCHER_USED for the form is
	 * "true".
	 */
	@InjectView(R.id.after_send_button)
	private Button afterSendButton;

	/**
	 * Voucher panel; openVoucher makes it visible and hides mContentView, and it is hidden again
	 * only when a multi-response form is reopened.
	 */
	@InjectView(R.id.after_send_layout)
	private ViewGroup afterSendLayout;

	/**
	 * Receives every item view, then the submit block and finally the progress bar, in that order;
	 * onJsonDownload empties it before each rebuild.
	 */
	@InjectView(R.id.content)
	private LinearLayout mContentView;

	private List<Form.Item> formItemList;

	/**
	 * Created at the end of onJsonDownload and placed after the submit button; the submit click
	 * handler uses it, and it is always set before that handler can run.
	 */
	ProgressBar progressbar;

	/**
	 * Create new instance of form fragment
	 */
	public static FormFragment newInstance(int position) {
		// The position argument is the index into getTabList() that onJsonDownload reads to pick
		// this fragment's tab.
		FormFragment fragment = new FormFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_form, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Uses the cached MobileApps when present, otherwise downloads them with this fragment as
		// listener; either path ends in onJsonDownload building the form.
		if (getMobileApps() == null) {
			AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), FormFragment.this);
		} else {
			onJsonDownload(getMobileApps());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops any items inflated earlier so the menu is built from scratch each time.
		menu.clear();
		inflater.inflate(R.menu.uni_menu, menu);
		ArrayList<Integer> menuItems = new ArrayList<>();
		menuItems.add(MainActivity.ACTION_PUSH);
		menuItems.add(MainActivity.ACTION_FEEDBACK);
		// Reads the client from the AdamApp singleton, not from getMobileApps(); with no client
		// neither login-dependent entry is added, and otherwise exactly one of them is added
		// depending on isLogged().
		if (AdamApp.getInstance().getMobileApps().getClient() != null) {
			if (AdamApp.getInstance().getMobileApps().getClient().isLogged())
				menuItems.add(MainActivity.ACTION_CLIENT_LOGOUT);
			else {
				menuItems.add(MainActivity.ACTION_CLIENT_LOGIN);
			}
		}
		createOptionMenu(menu, menuItems);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void refreshFragmentContent() {

		// Turns on the activity's indeterminate spinner, which onJsonDownload turns off once the
		// form is rebuilt.
		getActivity().setProgressBarIndeterminateVisibility(true);
		AdamClient.getInstance().getMobileAppsData(getAdamApp().getUrl(), FormFragment.this);
	}

	/**
	 * Add view for a form item according to its html type
	 */
	public void addFormItem(Form.Item item, LinearLayout mContentView) {
		// Items with a null type or html type are skipped, as are html types not listed below;
		// such items register no FormObject and so are never submitted.
		if (item != null && item.getType() != null && item.getType().getHtmlType() != null) {
			switch (item.getType().getHtmlType()) {
			case radio:
				addRadioGroup(item, mContentView);
				break;
			case title:
				addTitle(item, mContentView);
				break;
			case description:
				addDescription(item, mContentView);
				break;
			case text:
				addText(item, mContentView);
				break;
			case textarea:
				addTextArea(item, mContentView);
				break;
			case url:
				addUrl(item, mContentView);
				break;
			case email:
				addEmail(item, mContentView);
				break;
			case date:
				addDate(item, mContentView);
				break;
			case time:
				addTime(item, mContentView);
				break;
			case number:
				addNumber(item, mContentView);
				break;
			case photo:
				addPhoto(item, mContentView);
				break;
			case select:
				addSelect(item, mContentView);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onJsonDownload(MobileApps apps) {
		// Must be reset before rendering, because every add* helper appends to result; without
		// this a refresh would keep references to views that no longer exist.
		result = new ArrayList<FormObject>();
		int tabPosition = getArguments().getInt("position");
		// The position must be a valid index into the tab list, otherwise get throws.
		tab = apps.getTabList().get(tabPosition);
		// Clears the previous form so a refresh does not stack a second copy under the first.
		mContentView.removeAllViews();
		formItemList = tab.getForm().getItemList();
		for (Form.Item item : formItemList) {
			addFormItem(item, mContentView);

		}
		// add form title (title on the top)
		formTitle.setText(tab.getForm().getName());

		// add submit button
		button = addButton(mContentView);
		button.setText(tab.getForm().getSubmitButton());

		// set click listener to button
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FormRequest request = new FormRequest();
				request.setId(tab.getForm().getId());
				request.setKey(tab.getForm().getKey());
				HashMap<String, String> params = new HashMap<String, String>();
				// Each FormObject adds at most one entry, keyed "i"+itemId, or "photoi"+itemId for
				// photos; title and description items register nothing and never appear here.
				for (FormObject formObject : result) {
					if (formObject.getObject() instanceof RadioGroup) {
						RadioGroup rg = (RadioGroup) formObject.getObject();
						// With no button checked the id is -1, findViewById finds no child, and
						// indexOfChild returns -1, so the item is left out of params; otherwise
						// the child index equals the selection index because addRadioGroup added
						// buttons in list order.
						int radioButtonID = rg.getCheckedRadioButtonId();
						View radioButton = rg.findViewById(radioButtonID);
						int idx = rg.indexOfChild(radioButton);
						if (idx != -1) {
							params.put("i" + formObject.getItem().getId(),
									formObject.getItem().getSelectionList().get(idx).getId() + "");
						}
					}

					// These checks are separate ifs rather than else-if. The html type decides the
					// cast, so the view stored in the FormObject must be the kind the matching
					// add* helper registered. Text values are posted as typed, and the field is
					// cleared after reading.
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.text)) {
						EditText et = (EditText) formObject.getObject();
						params.put("i" + formObject.getItem().getId(), et.getText().toString());
						et.setText("");

					}
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.textarea)) {
						EditText et = (EditText) formObject.getObject();
						params.put("i" + formObject.getItem().getId(), et.getText().toString());
						et.setText("");

					}
					// Posts the picker text exactly as shown, in the hours:zero-padded-minutes
					// form set by addTime, for example "9:05"; an untouched field posts "".
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.time)) {
						DropdownButton et = (DropdownButton) formObject.getObject();
						params.put("i" + formObject.getItem().getId(), et.getText().toString());
						et.setText("");

					}
					// Converts the displayed dd.MM.yyyy text to yyyy-MM-dd for the request. A
					// field that was never picked has empty text, so parse throws ParseException
					// and an empty value is posted instead.
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.date)) {

						DropdownButton et = (DropdownButton) formObject.getObject();

						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						Date d = new Date();
						try {
							d = sdf.parse(et.getText().toString());

							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
							params.put("i" + formObject.getItem().getId(), sdf2.format(d));
						} catch (ParseException e) {
							e.printStackTrace();
							params.put("i" + formObject.getItem().getId(), "");
						}
						et.setText("");
					}

					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.url)) {
						String text = ((EditText) formObject.getObject()).getText().toString();
						// prepend scheme to non-empty urls without one
						if ((text.length() <= 6 || !text.substring(0, 7).equals("http://"))
								&& !text.startsWith("https://") && text.length() > 0) {
							text = "http://" + text;
						}
						params.put("i" + formObject.getItem().getId(), text);
						((EditText) formObject.getObject()).setText("");

					}
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.email)) {
						EditText et = (EditText) formObject.getObject();
						params.put("i" + formObject.getItem().getId(), et.getText().toString());
						et.setText("");

					}
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.number)) {
						EditText et = (EditText) formObject.getObject();
						params.put("i" + formObject.getItem().getId(), et.getText().toString());
						et.setText("");

					}
					// The spinner position indexes selectionList directly, because addSelect
					// filled the adapter in list order; the selection's id, not its name, is
					// posted, and the spinner goes back to its first entry.
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.select)) {
						Spinner spinner = (Spinner) formObject.getObject();
						params.put("i" + formObject.getItem().getId(), formObject.getItem().getSelectionList()
								.get(spinner.getSelectedItemPosition()).getId()
								+ "");

						spinner.setSelection(0);

					}
					// The value is the file path stored by onActivityResult; it is posted only if
					// it contains ".jpg", ".jpeg" or ".png" in any letter case. It is reset
					// afterwards, so the next submit sends no photo until a new one is picked.
					if (formObject.getItem().getType().getHtmlType().equals(Form.Type.HtmlType.photo)) {
						String value = formObject.getItem().getValue();
						if (value != null) {

							if (value.toLowerCase().contains(".jpg") || value.toLowerCase().contains(".jpeg")
									|| value.toLowerCase().contains(".png")) {
								params.put("photoi" + formObject.getItem().getId(), value);
							}
						}
						formObject.getItem().setValue("");
					}

				}
				request.setParams(params);

				// show progress bar while posting data
				progressbar.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
				Task task = new Task(request);
				task.execute();

			}
		});
		// Added after the submit block so it appears where the button was hidden.
		progressbar = new ProgressBar(getActivity());
		progressbar.setVisibility(View.GONE);
		mContentView.addView(progressbar);
		// Ends the spinner started by refreshFragmentContent.
		getActivity().setProgressBarIndeterminateVisibility(false);
		// Restores voucher state. A used single-response form shows its only-once text; otherwise
		// a stored voucher HTML, if non-empty, is reopened. Both paths replace the form with the
		// voucher panel, and the equals call requires getPreferences to return a non-null string.
		if (AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.VOUCHER_USED, tab.getForm().getId())
				.equals("true")) {
			openVoucher(tab.getForm().getOnlyOnceText(), tab.getForm().getId());
		} else {

			if (!AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.VOUCHER, tab.getForm().getId())
					.isEmpty()) {
				openVoucher(AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.VOUCHER, tab.getForm()
						.getId()), tab.getForm().getId());

			}

		}

	}

	/**
	 * Add item for radiogroup
	 */
	private void addRadioGroup(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		// An in_line display inflates the inline layout and any other display the vertical one;
		// every input helper below makes the same choice.
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_radiogroup, null);
		} else {
			v = inflater.inflate(R.layout.item_form_radiogroup_vertical, null);
		}
		// Required items get a " *" suffix, which ties in with the mandatory-fields note placed
		// under the submit button.
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		RadioGroup group = (RadioGroup) v.findViewById(R.id.radiogroup1);
		List<Form.Selection> selectionList = item.getSelectionList();
		// One button per selection, added in list order, so the submit handler can map a child
		// index back to a selection id.
		for (int i = 0; i < selectionList.size(); i++) {
			AdamRadioButton btn = new AdamRadioButton(getActivity());
			btn.setText(selectionList.get(i).getName());
			group.addView(btn);

		}
		group.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				mContentView.getLayoutParams());
		layoutParams.setMargins(0, 0, 0, getDpSize(10));
		// Registers the RadioGroup itself rather than the wrapper view, because submit calls
		// getCheckedRadioButtonId on it.
		result.add(new FormObject(group, item));
		mContentView.addView(v);
	}

	/**
	 * Add layout for pick image
	 */
	private void addPhoto(final Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_imagepicker, null);
		} else {
			v = inflater.inflate(R.layout.item_form_imagepicker_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}

		final TextViewSecondary secondary = (TextViewSecondary) v.findViewById(R.id.tv1);
		final ImageView mImageView = (ImageView) v.findViewById(R.id.iv1);
		final ImageView button = (ImageView) v.findViewById(R.id.button1);
		// Tints the picker icon with the scheme's primary background color.
		button.getDrawable().setColorFilter(
				AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getBgPrimary(),
				PorterDuff.Mode.SRC_ATOP);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
				// Entry 0 of this dialog starts the camera and any other entry opens the gallery,
				// matching the dialogItem test below.
				String[] items = { vocabulary.get("form_dialog_from_camera"), vocabulary.get("form_dialog_from_galery") };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.select_dialog_item, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(vocabulary.get("form_dialog_select_image"));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int dialogItem) {
						// pick from camera
						if (dialogItem == 0) {
							// Remembers which item and image view the coming onActivityResult
							// should update; only one pending pick is tracked, so a later pick on
							// another item replaces these.
							selectedImageView = mImageView;
							selectedButton1 = button;
							selectedItem = item;
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							// The camera writes to photo_<itemId>.jpg in external storage, so each
							// new capture for the same item overwrites the previous file.
							// selectedUri keeps this location because onActivityResult reads it
							// instead of the result intent.
							File file = new File(Environment.getExternalStorageDirectory(), "photo_"
									+ item.getId() + ".jpg");
							Uri mImageCaptureUri = Uri.fromFile(file);
							selectedUri = mImageCaptureUri;
							Log.d("test", mImageCaptureUri.toString());
							try {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
								intent.putExtra("return-data", true);

								// The PICK_FROM_CAMERA request code routes the result to the
								// camera branch of onActivityResult.
								startActivityForResult(intent, PICK_FROM_CAMERA);
							} catch (Exception e) {
								e.printStackTrace();
							}

							dialog.cancel();
						} else {

							selectedImageView = mImageView;
							selectedButton1 = button;
							selectedItem = item;
							// pick from file
							Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

							// RESULT_LOAD_IMAGE routes the result to the gallery branch, which
							// reads the picked Uri from the returned intent.
							startActivityForResult(i, RESULT_LOAD_IMAGE);

						}
					}
				});

				final AlertDialog dialog = builder.create();

				dialog.show();
			}
		});

		mContentView.addView(v);
		// Registers the picker button, but submit reads the photo from the item's value and never
		// from this view.
		result.add(new FormObject(button, item));

	}

	/**
	 * Shared between the photo chooser dialog and onActivityResult; they stay null until a photo
	 * item's dialog makes a choice.
	 */
	ImageView selectedButton1;
	Form.Item selectedItem;
	ImageView selectedImageView;
	Uri selectedUri;
	/**
	 * Input views in render order; rebuilt by every onJsonDownload and walked by the submit
	 * handler.
	 */
	List<FormObject> result;
	/**
	 * Tab chosen in onJsonDownload; the submit handler, Task and openVoucher all read its form.
	 */
	Tab tab;
	Button button;
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	private static final int PICK_FROM_CAMERA = 2;
	private static final int RESULT_LOAD_IMAGE = 3;

	/**
	 * After result load (code 3) image from gallery, after result with code (2)
	 * image from camera (uri is in selectedUri)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A non-OK result, such as a cancelled picker, changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			Log.d("test", ">>error");
		} else {
			Log.d("test", ">>resultCode " + resultCode + " requestCode " + requestCode);
			String picturePath = "";
			Bitmap bitmap;
			// For a gallery pick the MediaStore DATA column of the first row gives a file path. A
			// preview is decoded with Helper.shrinkmethod(path, 200, 100), and the path becomes
			// the item's value for submit.
			if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null,
						null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);

				bitmap = Helper.shrinkmethod(picturePath, 200, 100);
				cursor.close();
				selectedItem.setValue(picturePath);
				selectedImageView.setImageBitmap(bitmap);

			} else if ((requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK && null != data)
					|| resultCode == Activity.RESULT_OK) {

				Uri selectedImage = selectedUri;

				// selectedUri is a file Uri built in addPhoto, so its path is the photo's file
				// path.
				picturePath = selectedImage.getPath();

				ExifInterface ei = null;
				try {
					ei = new ExifInterface(picturePath);

					Log.d("test", "orientation accepted");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The EXIF orientation defaults to NORMAL, also when the file's EXIF cannot be read;
				// ROTATE_90, ROTATE_180 and ROTATE_270 are applied below, and any other value leaves
				// the bitmap as decoded.
				int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL
						: ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				try {
					if (ei != null) {
						ei.saveAttributes();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.d("test", "orientation" + orientation);

				// A small preview for the form, rotated the same way as the stored file.
				bitmap = Helper.shrinkmethod(picturePath, 100, 100);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = convertBitmapToCorrectOrientation(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = convertBitmapToCorrectOrientation(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = convertBitmapToCorrectOrientation(bitmap, 270);
					break;

				}
				selectedItem.setValue(picturePath);
				selectedImageView.setImageBitmap(bitmap);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// The photo is decoded again within 2500x2500, rotated, and written over the
				// original file as JPEG at quality 80. The uploaded file therefore already has the
				// correct rotation and is smaller.
				bitmap = Helper.shrinkmethod(picturePath, 2500, 2500);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = convertBitmapToCorrectOrientation(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = convertBitmapToCorrectOrientation(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = convertBitmapToCorrectOrientation(bitmap, 270);
					break;

				}
				// rewrite the photo with 80% jpeg quality
				try {
					FileOutputStream fos = new FileOutputStream(new File(picturePath));
					if (fos != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Shown after both the gallery and the camera branch.
			selectedImageView.setVisibility(View.VISIBLE);

			Log.d("test", "picturePath " + picturePath);

		}
	}

	private Bitmap decodeFile(String picturePath) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = 70;

		// Find the correct scale value. It should be the power of 2.
		int scale = 1;
		// Doubles the scale while both halved dimensions stay at least 70. For a 1000x600 image
		// the loop gives 500/300, then 250/150, then 125/75, and stops at 62, leaving a scale of
		// 8.
		while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(picturePath, o);
	}

	/**
	 * Rotates the whole bitmap by the given degrees into a new bitmap without filtering; a
	 * 90-degree turn swaps width and height.
	 */
	public static Bitmap convertBitmapToCorrectOrientation(Bitmap photo, int rotation) {
		Log.d("test", "rotate " + rotation);

		int width = photo.getWidth();
		int height = photo.getHeight();

		Matrix matrix = new Matrix();
		matrix.preRotate(rotation);

		return Bitmap.createBitmap(photo, 0, 0, width, height, matrix, false);
	}

	/**
	 * The first decode reads only the bounds. The sample size is the larger of the two ceiling
	 * ratios, applied only when either exceeds 1. For a 4000x3000 file into 1000x1000, w is 4 and
	 * h is 3, so the sample size is 4.
	 */
	Bitmap shrinkmethod(String file, int width, int height) {
		BitmapFactory.Options bitopt = new BitmapFactory.Options();
		bitopt.inJustDecodeBounds = true;
		Bitmap bit = BitmapFactory.decodeFile(file, bitopt);
		int h = (int) Math.ceil(bitopt.outHeight / (float) height);
		int w = (int) Math.ceil(bitopt.outWidth / (float) width);
		if (h > 1 || w > 1) {
			if (h > w) {
				bitopt.inSampleSize = h;

			} else {
				bitopt.inSampleSize = w;
			}
		}
		bitopt.inJustDecodeBounds = false;
		bit = BitmapFactory.decodeFile(file, bitopt);
		return bit;
	}

	/**
	 * Add layout for number (edit text - number input type)
	 */
	private void addNumber(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_edittext, null);
		} else {
			v = inflater.inflate(R.layout.item_form_edittext_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		EditText et = (EditText) v.findViewById(R.id.et1);
		// Restricts input to the number keyboard class; the text is still posted as typed.
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		result.add(new FormObject(et, item));

		mContentView.addView(v);

	}

	/**
	 * Add layout for email (edit text - email input type)
	 */
	private void addEmail(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_edittext, null);
		} else {
			v = inflater.inflate(R.layout.item_form_edittext_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		EditText et = (EditText) v.findViewById(R.id.et1);
		// Sets an email input type on the field; the value is posted as typed, with no further
		// check.
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		result.add(new FormObject(et, item));
		mContentView.addView(v);

	}

	/**
	 * Add layout for url (edit text - web input type)
	 */
	private void addUrl(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_edittext, null);
		} else {
			v = inflater.inflate(R.layout.item_form_edittext_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		EditText et = (EditText) v.findViewById(R.id.et1);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

		result.add(new FormObject(et, item));
		mContentView.addView(v);

	}

	/**
	 * Add layout for date
	 */
	private void addDate(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_dropdown_button, null);
		} else {
			v = inflater.inflate(R.layout.item_form_dropdown_button_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		// Its text stays empty until a date is picked; the submit handler parses this text.
		final DropdownButton dropdown1 = (DropdownButton) v.findViewById(R.id.dropdown1);
		dropdown1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// The picker opens on the current date.
				DatePickerDialog dateDialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker gives a zero-based month, and Date stores the year as an
						// offset from 1900. All three are set at once, so no day overflows into
						// another month on the way.
						Date d = new Date(year - 1900, monthOfYear, dayOfMonth);

						// Displayed as dd.MM.yyyy, the exact pattern the submit handler parses
						// back.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
						dropdown1.setText(dateFormat.format(d)); // set the
																	// date to
																	// textbox

					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dateDialog.show();
			}
		});

		// Gives the view an id derived from the clock; submit never looks views up by id, it uses
		// the FormObject reference.
		dropdown1.setId((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
		result.add(new FormObject(dropdown1, item));
		mContentView.addView(v);

	}

	/**
	 * Add layout for time
	 */
	private void addTime(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_dropdown_button, null);
		} else {
			v = inflater.inflate(R.layout.item_form_dropdown_button_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		final DropdownButton dropdown1 = (DropdownButton) v.findViewById(R.id.dropdown1);
		final TimePickerDialog.OnTimeSetListener timeDate = new TimePickerDialog.OnTimeSetListener() { // set listener
																// for timepicker
			@Override
			public void onTimeSet(TimePicker view, int hours, int minutes) {
				// Hours are not padded and minutes are zero-padded below 10, so 9 and 5 become
				// "9:05" and 14 and 30 become "14:30".
				dropdown1.setText(hours + ":" + (minutes < 10 ? "0" + minutes : minutes + "")); // display
				// selected
				// time

			}
		};
		dropdown1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Date d = new Date();
				// Opens on the current time in 24-hour mode, matching the text written by
				// onTimeSet.
				TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeDate, d.getHours(), d.getMinutes(), true);
				tpd.show();
			}
		});

		dropdown1.setId((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
		result.add(new FormObject(dropdown1, item));
		mContentView.addView(v);

	}

	/**
	 * Add layout for edit text
	 */
	private void addText(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_edittext, null);
		} else {
			v = inflater.inflate(R.layout.item_form_edittext_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		EditText et = (EditText) v.findViewById(R.id.et1);
		// A random id from 0 to 99999; lookups at submit go through the FormObject, not this id.
		et.setId((int) (Math.random() * 100000));
		result.add(new FormObject(et, item));

		mContentView.addView(v);

	}

	/**
	 * Add layout for text area (edit text multi line)
	 */
	private void addTextArea(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_textarea, null);
		} else {
			v = inflater.inflate(R.layout.item_form_textarea_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}

		EditText et = (EditText) v.findViewById(R.id.et1);
		et.setId((int) (Math.random() * 100000));
		result.add(new FormObject(et, item));
		mContentView.addView(v);

	}

	private void addSelect(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (item.getDisplay() == Form.Item.Display.in_line) {
			v = inflater.inflate(R.layout.item_form_dropdown, null);
		} else {
			v = inflater.inflate(R.layout.item_form_dropdown_vertical, null);
		}
		if (item.isRequired()) {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel() + " *");
		} else {
			((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		}
		Spinner dropdown1 = (Spinner) v.findViewById(R.id.dropdown1);

		List<Form.Selection> selectionList = item.getSelectionList();

		// Names are filled in selectionList order, so the spinner position maps back to the same
		// selection when the form is submitted.
		String[] spinnerPriorityArray = new String[selectionList.size()];
		for (int i = 0; i < selectionList.size(); i++) {
			spinnerPriorityArray[i] = selectionList.get(i).getName();
		}

		ArrayAdapter<String> prioritySpinnerAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_simple_dropdown, spinnerPriorityArray);
		prioritySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		dropdown1.setAdapter(prioritySpinnerAdapter);

		dropdown1.setId((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
		result.add(new FormObject(dropdown1, item));
		mContentView.addView(v);

	}

	/**
	 * Add title
	 */
	private void addTitle(Form.Item item, LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Display-only heading; it registers no FormObject and sends nothing.
		View v = inflater.inflate(R.layout.item_form_title, null);
		((TextView) v.findViewById(R.id.tv1)).setText(item.getLabel());
		mContentView.addView(v);

	}

	/**
	 * Add description
	 */
	private void addDescription(Form.Item item, LinearLayout mContentView) {

		// Display-only text at 15dip, normal weight, with a 10dp bottom margin from getDpSize; it
		// is not registered in result.
		AdamTextView tv1 = new AdamTextView(getActivity());
		tv1.setText(item.getLabel());
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tv1.setTypeface(null, Typeface.NORMAL);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				mContentView.getLayoutParams());
		layoutParams.setMargins(0, 0, 0, getDpSize(10));
		mContentView.addView(tv1, layoutParams);
	}

	/**
	 * Add submit button
	 */
	private Button addButton(LinearLayout mContentView) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.item_form_button, null);
		Button submitButton = (Button) v.findViewById(R.id.buttonSubmit);
		TextView tv1 = (TextView) v.findViewById(R.id.tv1);

		// Puts the vocabulary's mandatory-fields note beside the submit button; the caller sets
		// the button text and click listener.
		tv1.setText(Vocabulary.getFromPreferences(getActivity()).get("other_mandatory_fields"));

		mContentView.addView(v);
		return submitButton;
	}

	/**
	 * Task to send form request
	 */
	private class Task extends AsyncTask<String, Void, String> {
		FormRequest request;

		/**
		 * Create new instance of send form task
		 */
		Task(FormRequest request) {
			this.request = request;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Returns the response body. A ParseException or IOException makes the result "",
				// which fails JSON parsing in onPostExecute, and other exceptions are not caught
				// here.
				return AdamClient.getInstance().sendFormMultipartRequest(request);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Undoes the hiding done by the submit click so another submit is possible.
			progressbar.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			JSONObject json = null;
			try {
				// Text that is empty or not JSON leaves json null.
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AdamResponse response = new AdamResponse();
			try {
				// If building the response from json throws, the response carries the vocabulary's
				// no-internet message and is reported as an error below.
				response = new AdamResponse(json);
			} catch (Exception e) {
				response.setError(Vocabulary.getFromPreferences(getActivity()).get("other_error_no_internet"));
			}
			// Any non-empty error is shown in a dialog, and the voucher state is left unchanged.
			if (response.getError() != null && response.getError().length() > 0) { // error

				new AlertDialog.Builder(getActivity())
						.setTitle(Vocabulary.getFromPreferences(getActivity()).get("other_error"))
						.setMessage(response.getError()).setNeutralButton("OK", null).show();
			} else {
				// An already used single-response form only shows its only-once text, whatever the
				// reply contains.
				if (AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.VOUCHER_USED,
						tab.getForm().getId()).equals("true")) {
					openVoucher(tab.getForm().getOnlyOnceText(), tab.getForm().getId());
				} else {
					// An HTML reply is stored per form id so onJsonDownload can reopen it later,
					// then it is shown at once.
					if (response.getType() == AdamResponse.Type.html) { // show html
						// code

						AppPreferences.setPreferences(getActivity(), AppPreferences.Pref.VOUCHER, tab.getForm().getId(),
								response.getHtml());

						openVoucher(response.getHtml(), tab.getForm().getId());

					} else {
						// For any other reply type, a single-response form is marked used and
						// shows its only-once text; the server message dialog appears for both
						// single- and multi-response forms.
						if (!tab.getForm().isMultiResponse()) { // not a multi
																// response form,
																// mark as used
							AppPreferences.setPreferences(getActivity(), AppPreferences.Pref.VOUCHER_USED, tab.getForm()
									.getId(), "true");
							openVoucher(tab.getForm().getOnlyOnceText(), tab.getForm().getId());

						}
						new AlertDialog.Builder(getActivity()).setMessage(response.getMessage())
								.setNeutralButton("OK", null).show();
					}
				}

			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	@Override
	public void onResponse(AdamResponse result) {
		super.onResponse(result);
		if (!result.hasError()) {
			if (getActivity() != null) {

			}
		}

	}

	/**
	 * Internal wrapper pairing a form view with its form item
	 */
	private static class FormObject {
		/**
		 * The input view read at submit: a RadioGroup, EditText, DropdownButton, Spinner or photo
		 * ImageView, depending on the item's html type.
		 */
		private Object object;
		private Form.Item item;

		private FormObject() {

		}

		/**
		 * Create new instance of form object
		 */
		private FormObject(Object object, Form.Item item) {
			this.object = object;
			this.item = item;
		}

		public Object getObject() {
			return object;
		}

		public void setObject(Object object) {
			this.object = object;
		}

		public Form.Item getItem() {
			return item;
		}

		public void setItem(Form.Item item) {
			this.item = item;
		}
	}

	@Override
	public void onErrorDownload(String messageRes) {

	}

	/**
	 * Show voucher html
	 * 
	 * @param voucherHtml
	 *            html to open in webview
	 * @param formId
	 *            form id, used to clear the stored voucher
	 */
	void openVoucher(String voucherHtml, final int formId) {
		afterSendButton.setText(Vocabulary.getFromPreferences(getActivity()).get("form_dialog_use"));
		// Once the form is marked used, the button is hidden so the only-once text cannot be
		// replaced.
		if (AppPreferences.getPreferences(getActivity(), AppPreferences.Pref.VOUCHER_USED, tab.getForm().getId())
				.equals("true")) {
			afterSendButton.setVisibility(View.GONE);
		}
		// The HTML is wrapped in a div colored with the scheme's secondary font color and loaded
		// with no base URL.
		webView.loadDataWithBaseURL(
				null,
				"<div style='color:"
						+ AdamApp.getInstance().getMobileApps().getConfig().getColorSchema().getFontSecondaryString()
						+ "'>" + voucherHtml + "</div>", "text/html", "utf-8", null);
		webView.setBackgroundColor(AdamApp.getInstance().getMobileApps().getConfig().getColorSchema()
				.getBgSecondary());
		// Only the positive button acts. A single-response form is marked used, switched to its
		// only-once text and loses the button. A multi-response form shows the form again and
		// clears the stored voucher, so a rebuild will not reopen it.
		afterSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							if (!tab.getForm().isMultiResponse()) { // not a
																	// multi
																	// response
																	// form,
																	// save
																	// that it
																	// was used
								AppPreferences.setPreferences(getActivity(), AppPreferences.Pref.VOUCHER_USED, tab
										.getForm().getId(), "true");
								webView.loadDataWithBaseURL(
										null,
										"<div style='color:"
												+ AdamApp.getInstance().getMobileApps().getConfig().getColorSchema()
														.getFontSecondaryString() + "'>" + tab.getForm().getOnlyOnceText()
												+ "</div>", "text/html", "utf-8", null);
								afterSendButton.setVisibility(View.GONE);

							} else {
								afterSendLayout.setVisibility(View.GONE);
								// show form
								mContentView.setVisibility(View.VISIBLE);

								AppPreferences.setPreferences(getActivity(), AppPreferences.Pref.VOUCHER, formId, "");
							}
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				Vocabulary vocabulary = Vocabulary.getFromPreferences(getActivity());
				builder.setMessage(vocabulary.get("form_dialog_use_html_message"))
						.setPositiveButton(vocabulary.get("form_dialog_use"), dialogClickListener)
						.setNegativeButton(vocabulary.get("form_dialog_answer_no"), dialogClickListener).show();

			}
		});
		// The voucher panel replaces the form until the multi-response positive choice brings the
		// form back.
		afterSendLayout.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.GONE);
	}
}
