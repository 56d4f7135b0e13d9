/*
 * Moves Runnables between threads and rebuilds JSONArrays. runAfterDelay, runOnMainThread and
 * runWhenApplicationIsInForeground pass work to the main looper or to a new thread that has its
 * own looper. ViewUtils relies on them to decode images in the background and to publish the
 * results back to the main thread. remove rebuilds a JSONArray without one of its object entries.
 * No state is kept between calls.
 */
package it.minnow.foldr.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import it.minnow.foldr.base.FoldrLifecycleHandler;
import it.minnow.foldr.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class mitUtils {

    // Returns the input, or "Unknown" when it is empty
    public static String getValue(String input) {
        return !TextUtils.isEmpty(input) ? input : "Unknown";
    }

    /**
     * With runOnUiThread set, the runnable runs on the main thread after the delay. Otherwise it
     * runs on a new thread. The catch covers only scheduling; exceptions thrown by the runnable on
     * the background thread are not caught here.
     */
    public static void runAfterDelay(final boolean runOnUiThread, final long millisecondsDelay, final Runnable runnable) {
        try
        {
            if(runOnUiThread)
            {
                runOnMainThread(runnable, millisecondsDelay);
            }
            else
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A Handler needs a Looper on its thread, so one is prepared first; loop()
                        // then dispatches the delayed post, which quits the looper so the thread
                        // ends.
                        Looper.prepare();
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runnable.run();
                                // quitSafely runs after the runnable returns, so loop() ends and
                                // the thread can finish.
                                Looper.myLooper().quitSafely();
                            }
                        }, millisecondsDelay);
                        Looper.loop();
                    }
                }).start();
            }
        } catch (Exception error) {
            Logger.e("Foldr", "Cannot run code due to exception", error);
        }
    }

    private static void runOnMainThread(final Runnable runnable, long millisecondsDelay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, millisecondsDelay);
    }

    public static void runOnMainThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Polls every 250 ms on a new thread until FoldrLifecycleHandler reports the app in the
     * foreground, then posts the runnable to the main thread. An interrupt is logged and polling
     * goes on.
     */
    public static void runWhenApplicationIsInForeground(final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(!FoldrLifecycleHandler.isApplicationInForeground())
                {
                    try
                    {
                        Thread.sleep(250);
                    }
                    catch (Exception ex)
                    {
                        Logger.d("Foldr", "runWhenApplicationIsInForeground: interrupted. Reason: " + ex.getLocalizedMessage());
                    }
                }

                runOnMainThread(runnable);
            }
        }).start();
    }

    /**
     * position counts only the object entries, because asList drops every other kind. For example,
     * [{a}, 5, {b}] with position 1 gives [{b}] removed, leaving [{a}]. A position outside the
     * list throws IndexOutOfBoundsException.
     */
    public static JSONArray remove(int position, JSONArray jsonarray) {
        List<JSONObject> asList = asList(jsonarray);
        asList.remove(position);
        JSONArray res = new JSONArray();
        for(JSONObject jo: asList) res.put(jo);
        return res;
    }

    private static List<JSONObject> asList(JSONArray jsonarray) {
        int len = jsonarray.length();
        List<JSONObject> asList = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            // optJSONObject returns null for entries that are not objects, so only object entries
            // are kept.
            JSONObject json = jsonarray.optJSONObject(i);
            if (json != null) asList.add(json);
        }
        return asList;
    }
}
