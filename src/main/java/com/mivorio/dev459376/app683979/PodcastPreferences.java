/*
 * Hosts the preferences screen: onCreate inflates the layout, puts a PodcastPreferencesFragment
 * into its content container and installs the toolbar as an action bar with an up arrow. Pressing
 * up finishes the activity, and onStop reports the stop to ActivityMonitor. The static
 * getDefaultPlayMode reads the user's default play mode from the default shared preferences.
 */
package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace, unlike add, leaves one fragment in the container, so a recreated activity does
        // not stack a second copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityMonitor.onActivityStopped(this);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode returnValue = PlayMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Falls back to STREAM when the key is absent; a stored name that matches no PlayMode
            // constant makes valueOf throw IllegalArgumentException.
            returnValue = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
