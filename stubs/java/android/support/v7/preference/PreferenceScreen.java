/*
 * Stand-in for the support library preference-v7 PreferenceScreen, written for this app:
 * only what PodcastPreferencesFragment uses.
 */
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/** The root of inflated preferences, in XML order. */
public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    /** Detaches the preferences from their shown rows. */
    public void onDetached() {
        for (final Preference pref : preferences) {
            pref.summaryView = null;
        }
    }

    /** Returns the preference with the key, or null. */
    public Preference findPreference(final String key) {
        // Flat search; the library also searches nested groups.
        for (final Preference pref : preferences) {
            if (pref.key != null && pref.key.equals(key)) {
                return pref;
            }
        }
        return null;
    }
}
