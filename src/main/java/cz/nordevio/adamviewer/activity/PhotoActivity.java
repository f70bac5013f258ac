/*
 * Full-screen image viewer: onCreate hides the status bar and action bar, loads the image address
 * from the intent extra with Picasso, and closes the screen on a tap on the image. When the extra
 * is missing or only whitespace, the activity logs a warning and finishes before any load starts.
 */
package cz.nordevio.adamviewer.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.base.BaseFragmentActivity;
import cz.nordevio.adamviewer.util.AdamLog;

import roboguice.inject.InjectView;

/**
 * Shows the image of the "image_url" extra full screen. A tap anywhere closes it.
 */
public class PhotoActivity extends BaseFragmentActivity {

    public static final String TAG = PhotoActivity.class.getSimpleName();

    /**
     * ChatListAdapter puts the URL under the literal "image_url", so the two must stay equal.
     */
    public static final String EXTRA_IMAGE_URL = "image_url";

    @InjectView(R.id.photo_image)
    private ImageView mPhotoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            AdamLog.w(TAG, "No image to show");
            finish();
            return;
        }

        // This runs only after setContentView, because mPhotoImage lives in that layout.
        Picasso.with(this).load(imageUrl).into(mPhotoImage);

        mPhotoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
