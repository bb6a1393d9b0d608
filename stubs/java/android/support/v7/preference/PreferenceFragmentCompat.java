/*
 * Stand-in for the support library preference-v7 PreferenceFragmentCompat, written for this app:
 * only what PodcastPreferencesFragment uses. Shows the preferences as two-line rows in a scroll view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** A fragment that shows a preference screen; list preferences are picked in a dialog. */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** Message that binds the preferences to the view. */
    private static final int MSG_BIND = 1;

    /** The preference manager. */
    protected PreferenceManager preferenceManager;
    /** The context of the preferences. */
    protected Context styledContext;
    /** True while the view is ready. */
    protected boolean initDone;
    /** True once a preference screen is set. */
    protected boolean havePrefs;
    /** Binds the preferences to the view on message 1. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_BIND) {
                bind();
            }
        }
    };
    /** Holds the rows. */
    private LinearLayout rows;

    /** Creates the preferences. */
    public abstract void onCreatePreferences();

    /** Returns the preference with the key, or null. */
    public Preference findPreference(final String key) {
        return preferenceManager == null || preferenceManager.preferenceScreen == null ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        onCreatePreferences();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Rows sit in a ScrollView here; the support library shows them in a RecyclerView.
        rows = new LinearLayout(styledContext);
        rows.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(styledContext);
        scroll.addView(rows);
        return scroll;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePrefs && !handler.hasMessages(MSG_BIND)) {
            handler.obtainMessage(MSG_BIND).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND);
        initDone = false;
        if (preferenceManager.preferenceScreen != null) {
            preferenceManager.preferenceScreen.onDetached();
        }
        rows = null;
        super.onDestroyView();
    }

    /** Fills the view with a row (title, summary) per preference. */
    private void bind() {
        if (rows == null || preferenceManager.preferenceScreen == null) {
            return;
        }
        rows.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(styledContext);
        for (final Preference pref : preferenceManager.preferenceScreen.preferences) {
            final View row = inflater.inflate(android.R.layout.simple_list_item_2, rows, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(pref.title);
            pref.bind((TextView) row.findViewById(android.R.id.text2));
            // Only list preferences react to a click here; in the support library every enabled
            // row is clickable and runs its preference's click handling.
            if (pref instanceof ListPreference) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ((ListPreference) pref).showDialog(styledContext);
                    }
                });
            }
            rows.addView(row);
        }
    }
}
