/*
 * Builds a plain about dialog. onCreateDialog takes the title from the stored vocabulary and the
 * message from getInfoText, which reads the app name from resources and the version name from the
 * package manager, falling back to the name alone.
 */
package cz.nordevio.adamviewer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.nordevio.adamviewer.R;
import cz.nordevio.adamviewer.model.Vocabulary;
import cz.nordevio.adamviewer.util.AdamLog;

/**
 * "About" dialog: the vocabulary's info title, the app's name and its version.
 */
public class InfoDialogFragment extends DialogFragment {

    public static final String TAG = InfoDialogFragment.class.getSimpleName();

    /**
     * No arguments: everything shown is read when the dialog is built.
     */
    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        String title = Vocabulary.getFromPreferences(context).get("other_action_info");
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(getInfoText(context))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The app name, and on the next line the version name when the package manager knows it.
     */
    private String getInfoText(Context context) {
        String name = context.getString(R.string.app_name);
        String version = null;
        try {
            // Looks up this app's own package; flag 0 asks for the basic package info only, which
            // includes versionName.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AdamLog.w(TAG, "Own package not found: " + e.getMessage());
        }
        // A missing or empty version leaves the name on its own instead of a name and an empty
        // second line.
        if (version == null || version.isEmpty()) {
            return name;
        }
        return name + "\n" + version;
    }
}
