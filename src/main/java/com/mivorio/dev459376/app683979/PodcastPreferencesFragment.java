/*
 * A support preference screen built from R.xml.podcast_preferences that keeps each list
 * preference's summary showing its chosen entry. onCreatePreferences inflates the screen and keeps
 * a reference to the DEFAULT_PLAY_MODE list. onResume writes that summary and starts listening to
 * the default shared preferences, and onPause stops listening, so summaries update only while the
 * fragment is resumed.
 */
package com.mivorio.dev459376.app683979;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences() {
		// Needs the preference manager that super.onCreate sets up.
		if (this.preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		// inflate the preference screen and swap it in if it changed
		final PreferenceScreen screen = this.preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, this.preferenceManager.preferenceScreen);
		final PreferenceManager manager = this.preferenceManager;
		final boolean changed;
		// The old screen is detached only when inflation returned a different screen.
		if (screen != manager.preferenceScreen) {
			if (manager.preferenceScreen != null) {
				manager.preferenceScreen.onDetached();
			}
			manager.preferenceScreen = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			havePrefs = true;
			// notify the handler about the new screen
			if (initDone && !handler.hasMessages(1)) {
				handler.obtainMessage(1).sendToTarget();
			}
		}
		playModePreference = (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
	}

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on resume because changes made while paused were not heard by the listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = findPreference(key);
        // Only list preferences get a new summary, set to the label of their selected value; other
        // keys are ignored.
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
