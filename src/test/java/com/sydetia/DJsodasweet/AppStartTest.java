/*
 * Robolectric tests of the app's first screen. Each test builds a fresh process with Host.init,
 * starts the manifest's launcher activity through Host.launch, and reads the list rows after
 * forcing a layout. The second test records the playlist manager's local broadcasts to check that
 * a first start expands and saves the playlist, while a later process loads the saved file
 * instead.
 */
package com.sydetia.DJsodasweet;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The four row titles in order; both the first list and the reloaded one must match them
     * exactly.
     */
    private static final List<String> TITLES =
            Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Sweet Radio");

    @Test
    public void launcherOpensTheAudioScreenWithOneRowPerTrack() throws Exception {
        Host.init();
        ActivityController<Audio307958> controller = Host.launch();
        Audio307958 activity = controller.get();

        assertEquals("DJ Soda Sweet", activity.getSupportActionBar().getTitle());
        assertEquals(TITLES, rows(activity, R.id.row_title));
        assertEquals(Arrays.asList("A short A note", "A short E note", "A tone from the web, downloadable",
                "Live stream"), rows(activity, R.id.row_description));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aSecondStartLoadsTheSavedListInsteadOfExpanding() throws Exception {
        Host.init();
        // Registered after init, because init clears the LocalBroadcastManager instance, and
        // before launch, so the earliest broadcasts are caught.
        List<String> broadcasts = record();
        ActivityController<Audio307958> first = Host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Tearing the activity down and then settling lets any work started by the teardown finish
        // before the next process begins.
        first.pause().stop().destroy();
        Host.settle();

        // A new process: only the files stay
        Host.init();
        broadcasts = record();
        Audio307958 activity = Host.<Audio307958>launch().get();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(false, broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(TITLES, rows(activity, R.id.row_title));
    }

    /** The playlist manager's broadcasts, by their last name part. */
    static List<String> record() {
        final List<String> seen = new ArrayList<>();
        // Each action is the manager's prefix, then "broadcast.", then a name; the receiver strips
        // everything up to the name, so the list holds entries like PLAYLIST_SAVED.
        String prefix = Audio307958_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + name);
        // A broadcast matches only if each of its categories appears in the filter, so this lets
        // intents carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        seen.add(intent.getAction().substring(prefix.length()));
                    }
                }, filter);
        // The list fills as broadcasts arrive, so callers read it after launching.
        return seen;
    }

    /** The text of one view of each row on the screen. */
    static List<String> rows(Audio307958 activity, int id) {
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView create its rows;
        // without a layout pass it would have no children to read.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        // Only attached children are read, and here all four rows fit on the screen.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
