/*
 * Stand-in for the support library preference-v7 Preference, written for this app:
 * only what PodcastPreferencesFragment uses.
 */
package android.support.v7.preference;

import android.content.SharedPreferences;
import android.widget.TextView;

/** One preference of a screen: key, title and a summary shown in its row. */
public class Preference {

    String key;
    CharSequence title;
    CharSequence summary;
    /** Where the value is persisted. */
    SharedPreferences prefs;
    /** The summary view of the shown row, or null when not shown. */
    TextView summaryView;

    /** Sets the summary and shows it in the row. */
    public void setSummary(final CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** Attaches the row's summary view. */
    void bind(final TextView view) {
        summaryView = view;
        view.setText(summary);
    }
}
