package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the screen, sets its toolbar as the action bar with an up arrow to the
 * screen before it (R.array.activity_000_classes lists the screens in order), and hands on the toolbar's colour.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Finds a screen's parent: the screen before it in the subclass's list of screens */
    public static class ParentNavHelper {

        /** @param navigationStyle how the screens navigate; this app's screens all use "material" */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // navigationStyle is not used here. A screen is reachable whenever it has a screen
            // before it in the list.
            return getParentName(activity) != null;
        }

        static String getParentName(Activity activity) {
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            // Matched by simple class name. For {"Home", "List", "Detail"}, "Detail" gets "List",
            // while "Home" or an unlisted screen gets null.
            int index = Arrays.asList(names).indexOf(activity.getClass().getSimpleName());
            return index > 0 ? names[index - 1] : null;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            Drawable background = toolbar.getBackground();
            // A background that isn't a plain colour gives -1. The text colour is always -1 here,
            // so the theme's colour is used.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentNavHelper.getParentName(this);
            // The parent class is looked up in the app's package, so listed screens must live
            // there.
            Intent intent = new Intent().setClassName(this, getPackageName() + "." + parent);
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent instead of stacking a new
            // one, and this screen finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends the subclass's onCreateOptionsMenu once it has inflated its menu */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the base class and showMenu agree.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Lays out the screen */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known.
     * @param swatchColor The toolbar's background colour, -1 when unknown
     * @param textColor The colour of text on it, -1 for the theme's
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
