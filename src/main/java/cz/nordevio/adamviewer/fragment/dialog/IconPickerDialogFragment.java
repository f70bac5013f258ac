package cz.nordevio.adamviewer.fragment.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Holds the tag name under which the reservation screen shows its date picker dialog.
 */
public class IconPickerDialogFragment extends DialogFragment {

    public static final String TAG = IconPickerDialogFragment.class.getSimpleName();
}
