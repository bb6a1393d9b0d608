/*
 * Covers two pieces of view setup in isolation. The first is NestedScrollWebView handing vertical
 * drags to a nested scrolling parent, traced through counters kept by an anonymous FrameLayout.
 * The second is Glide finding the app's GlideModule from the manifest.
 */
package com.mivorio.dev459376.app683979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // A vertical drag on the web view is offered to its nested scrolling parent, which is told when it ends
    @Test
    public void dragReachesNestedScrollingParent() {
        // Counters: index 0 sums pre-scroll dy, 1 counts stop calls, 2 sums consumed dy and 3 sums
        // unconsumed dy.
        final int[] seen = new int[4];
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepting only the vertical axis lets the down event attach the web view to this
                // parent.
                return axes == View.SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                seen[0] += dy;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                seen[2] += dyConsumed;
                seen[3] += dyUnconsumed;
            }

            @Override
            public void onStopNestedScroll(View target) {
                seen[1]++;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app);
        parent.addView(web);
        long now = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        // Moving from y 100 to 60 gives dy = 100 - 60 = 40, all offered to the parent first.
        assertEquals(40, seen[0]);
        // dragged back past the top: the web view takes nothing and hands the parent the rest
        web.onTouchEvent(MotionEvent.obtain(now, now + 15, MotionEvent.ACTION_MOVE, 10, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 100, 0));
        // Totals over both moves: the first 40 was consumed by the web view, and the 40 back down
        // went unconsumed as -40.
        assertEquals(40, seen[2]);
        assertEquals(-40, seen[3]);
        // The up event ends the nested scroll exactly once.
        assertEquals(1, seen[1]);
    }

    // Glide's manifest parsing finds the app's module, which asks for ARGB_8888 decoding
    @Test
    public void glideFindsAppModule() {
        List<GlideModule> modules = new ManifestParser(app).parse();
        // ManifestParser reads the modules declared as manifest meta-data; exactly one is
        // expected.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // decodeFormat is a private field of GlideBuilder, so it is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
