/*
 * Runs the app under Robolectric as a plain JUnit run and prints what its screen shows. main runs
 * start as the one test and turns any failure into exit code 1. start restores the kept data
 * folder, starts the app's services, launches the screen, prints the playlist manager's broadcasts
 * and the laid-out rows, and pauses and stops the screen. It then waits for the services to finish
 * and copies the data folder back, so the next start sees what this one wrote. Either copy does
 * nothing while its source folder is missing.
 */
package com.sydetia.DJsodasweet;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app in its host here, Robolectric, as a launcher does, lets its services run and
 * prints the screen. README's start command runs it; it is no test. The app's data folder is kept
 * in target/app-data between starts, as a device keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final Path KEPT = Path.of("target", "app-data");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Failures are collected, not thrown, so every stack trace is printed before the process
        // exits with 0 for success or 1 otherwise.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The parent of the files folder is the app's whole data folder, so files kept beside it
        // (shared preferences, caches) travel with it too.
        Path data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
        // Restoring before Host.init means the app sees the previous run's files from its first
        // read; on the first run KEPT is absent and copy returns without doing anything.
        copy(KEPT, data);
        Host.init();
        List<String> broadcasts = AppStartTest.record();
        ActivityController<Activity> controller = Host.launch();
        Activity activity = controller.get();
        System.out.println("playlist manager: " + String.join(", ", broadcasts));
        print(activity);
        // Pausing and stopping lets the screen and services write their state. settle comes before
        // the copy back, so files written only after the stop are still kept.
        controller.pause().stop();
        Host.settle();
        copy(data, KEPT);
    }

    static void print(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Rows exist as RecyclerView children only after a measure and layout pass. A fixed 1080
        // by 1920 pass gives one, and it also decides which rows are laid out and therefore
        // printed.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only laid-out children are printed, so rows beyond the 1920-pixel height are left out.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + texts(list.getChildAt(i)));
        System.out.println("-- " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of a row, joined. */
    private static String texts(View view) {
        // A TextView ends the recursion; a hidden one yields an empty string, which the caller
        // then skips.
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Empty texts are skipped and the rest joined with " | ". For example, a row with
            // title "A", a hidden state text and a time "0:02" prints "A | 0:02". A view that is
            // neither a TextView nor a group yields "".
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty())
                    line.append(line.length() > 0 ? " | " : "").append(text);
            }
        }
        return line.toString();
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from))
            return;
        // Files.walk lists a folder before its contents, so each target folder is created before
        // files are copied into it. Existing files are overwritten, but files missing from the
        // source are not deleted from the target.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as a string, so it takes the target's separators.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
