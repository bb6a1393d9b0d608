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
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		// inflate the preference screen and swap it in if it changed
		final PreferenceScreen screen = this.a_4.a(d_3, R.xml.podcast_preferences, this.a_4.c);
		final PreferenceManager manager = this.a_4;
		final boolean changed;
		if (screen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			// notify the handler about the new screen
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = a(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

}
