/*
 * Stand-in for the support library preference-v7 ListPreference, written for this app:
 * only what PodcastPreferencesFragment uses.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/** A preference that holds one of a list of values, picked in a dialog. */
public class ListPreference extends Preference {

    CharSequence[] entries;
    CharSequence[] values;
    String defaultValue;

    /** Returns the entry of the persisted value (or of the default), or null. */
    public CharSequence getEntry() {
        final int index = index();
        return index < 0 ? null : entries[index];
    }

    /** Index of the persisted value (or of the default) in the values, or -1. */
    int index() {
        final String value = prefs.getString(key, defaultValue);
        if (value != null && values != null) {
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Shows the single-choice dialog; the picked value is persisted. */
    void showDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, index(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Unlike the support library, no change listener is asked, so none can
                        // veto this value.
                        prefs.edit().putString(key, values[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
