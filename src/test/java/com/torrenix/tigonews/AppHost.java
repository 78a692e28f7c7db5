/*
 * Shared start-up for the Robolectric tests. serve starts the local server and installs a paused
 * AsyncTask executor, and launch starts the app's launcher activity. waitFor then pumps that
 * executor and the main looper until a condition holds. Background work runs only inside waitFor
 * or an explicit runAll, so tests decide when a feed or image arrives.
 */
package com.torrenix.tigonews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrenix.tigonews.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: starts the stand-in server, then the manifest's launcher activity in Robolectric,
 * and prints what the home screen shows (README: mvn test -Dtest=AppHost). The tests start the app
 * and wait for its background work the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Static so waitFor and the tests can reach it. Each serve call replaces it with a new
     * executor.
     */
    static PausedExecutorService background;

    /**
     * Starts the stand-in server and holds AsyncTask work until waitFor runs it, so that a feed
     * never finishes loading inside the activity's start-up.
     */
    public static void serve() throws Exception {
        StandInServer.start();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    public static Activity launch() throws Exception {
        serve();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component rather than a fixed name, so the host
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible. The activity is on screen,
        // but its held background work has not run.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the held background work and the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round runs the queued background tasks, then the main-thread messages they
            // posted, such as AsyncTask results.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep keeps the loop from spinning when the condition depends on work
            // outside these two queues.
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity main = (MainActivity) launch();
        waitFor(() -> main.adapter != null);
        System.out.println(text(main, R.id.lblTitle) + " | " + text(main, R.id.lblLeftDate) + " | " + text(main, R.id.lblRightDate));
        ListAdapter articles = main.lstArticles.getAdapter();
        // Position 0 is the photo strip. Its five image views carry their Article as a tag instead
        // of text, so ordinary rows start at position 1.
        View strip = articles.getView(0, null, main.lstArticles);
        int[] photos = {R.id.imgPhoto1, R.id.imgPhoto2, R.id.imgPhoto3, R.id.imgPhoto4, R.id.imgPhoto5};
        for (int photo : photos) {
            System.out.println("[photo] " + ((Article) strip.findViewById(photo).getTag()).getTitle());
        }
        for (int i = 1; i < articles.getCount(); i++) {
            View row = articles.getView(i, null, main.lstArticles);
            System.out.println(text(row, R.id.lblTitle) + "\n  " + text(row, R.id.lblDescription) + "\n  " + text(row, R.id.lblPubDate));
        }
    }

    /**
     * Both helpers cast the found view to TextView, so an id that is missing or names another view
     * type fails with an exception.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
