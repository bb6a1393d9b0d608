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
    protected PreferenceManager a_4;
    /** The context of the preferences. */
    protected Context d_3;
    /** True while the view is ready. */
    protected boolean c_3;
    /** True once a preference screen is set. */
    protected boolean b;
    /** Binds the preferences to the view on message 1. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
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
    public abstract void a();

    /** Returns the preference with the key, or null. */
    public Preference a(final String key) {
        return a_4 == null || a_4.c == null ? null : a_4.c.b(key);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rows = new LinearLayout(d_3);
        rows.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(d_3);
        scroll.addView(rows);
        return scroll;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c_3 = true;
        if (b && !e.hasMessages(MSG_BIND)) {
            e.obtainMessage(MSG_BIND).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND);
        c_3 = false;
        if (a_4.c != null) {
            a_4.c.l();
        }
        rows = null;
        super.onDestroyView();
    }

    /** Fills the view with a row (title, summary) per preference. */
    private void bind() {
        if (rows == null || a_4.c == null) {
            return;
        }
        rows.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(d_3);
        for (final Preference pref : a_4.c.preferences) {
            final View row = inflater.inflate(android.R.layout.simple_list_item_2, rows, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(pref.title);
            pref.bind((TextView) row.findViewById(android.R.id.text2));
            if (pref instanceof ListPreference) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ((ListPreference) pref).showDialog(d_3);
                    }
                });
            }
            rows.addView(row);
        }
    }
}
