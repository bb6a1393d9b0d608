/*
 * Starts a local HTTP server for the files under stubs/feed, builds whichever activity the
 * package's launch intent names, and waits until its list has rows. It then prints the action bar
 * title and, for each attached row, its title, description and status text. The server is stopped
 * in the finally block, so a failed wait or a missing view still frees its port.
 */
package com.mivorio.dev459376.app683979;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import feed.FeedServer;

/**
 * The app's start (the README's start command): launches the manifest's launcher activity under Robolectric, with the
 * stand-in feed host and Host playing Android's part, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void start() throws Exception {
        HttpServer feedHost = FeedServer.start(new File("stubs/feed"));
        try {
            Host host = new Host();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher class is read from the launch intent at run time rather than named
            // here. setup() drives the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Rows appear asynchronously, after the feed has loaded, so reading the list before
            // this wait would print no rows.
            host.waitUntil(() -> list.getChildCount() > 0);
            System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
            // getChildCount counts only the row views attached to the RecyclerView, not every
            // adapter item, so only the rows on screen are printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.title_text) + " | " + text(row, R.id.description_text) + " | " + text(row, R.id.status_text));
            }
        } finally {
            feedHost.stop(0);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
