/*
 * Stand-in for the support library preference-v7 PreferenceManager, written for this app:
 * only what PodcastPreferencesFragment and PodcastPreferences use.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Inflates preference screens and gives the default shared preferences. */
public class PreferenceManager {

    private static final String NS = "http://schemas.android.com/apk/res/android";

    /** The current preference screen. */
    public PreferenceScreen preferenceScreen;

    /** Returns the app's default shared preferences. */
    public static SharedPreferences getDefaultSharedPreferences(final Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Inflates the preferences XML into current (or a new screen when null) and returns it. */
    public PreferenceScreen inflateFromResource(final Context context, final int xmlResId, final PreferenceScreen current) {
        final Resources res = context.getResources();
        final PreferenceScreen screen = current != null ? current : new PreferenceScreen();
        final XmlResourceParser parser = res.getXml(xmlResId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG || "PreferenceScreen".equals(parser.getName())) {
                    continue;
                }
                final Preference pref;
                if ("ListPreference".equals(parser.getName())) {
                    final ListPreference list = new ListPreference();
                    list.entries = array(res, parser, "entries");
                    list.values = array(res, parser, "entryValues");
                    final CharSequence def = text(res, parser, "defaultValue");
                    list.defaultValue = def == null ? null : def.toString();
                    pref = list;
                } else {
                    // Every other tag, a category included, becomes a plain Preference in one flat
                    // list; the support library builds the class the tag names and nests children.
                    pref = new Preference();
                }
                pref.key = parser.getAttributeValue(NS, "key");
                pref.title = text(res, parser, "title");
                pref.summary = text(res, parser, "summary");
                pref.prefs = getDefaultSharedPreferences(context);
                screen.preferences.add(pref);
            }
        } catch (XmlPullParserException | IOException ex) {
            throw new InflateException(ex);
        } finally {
            parser.close();
        }
        return screen;
    }

    /** An android: attribute as text, resolving a resource reference. */
    private static CharSequence text(final Resources res, final XmlResourceParser parser, final String name) {
        final int id = parser.getAttributeResourceValue(NS, name, 0);
        return id != 0 ? res.getText(id) : parser.getAttributeValue(NS, name);
    }

    /** An android: attribute referring to an array, or null. */
    private static CharSequence[] array(final Resources res, final XmlResourceParser parser, final String name) {
        final int id = parser.getAttributeResourceValue(NS, name, 0);
        return id != 0 ? res.getTextArray(id) : null;
    }
}
