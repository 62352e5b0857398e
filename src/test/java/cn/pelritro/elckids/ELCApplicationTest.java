/*
 * Checks that application start-up deletes recordings older than a day and the files in the
 * web-view cache folder, while keeping fresh recordings.
 */
package cn.pelritro.elckids;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chivox.AIEngineHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ELCApplicationTest {

    @Test
    public void startClearsWebCacheAndRecordingsOlderThanADay() throws Exception {
        ELCApplication app = (ELCApplication) RuntimeEnvironment.getApplication();
        File record = new File(AIEngineHelper.getFilesDir(app), "record");
        File webCache = new File(app.getFilesDir(), "app_webview");
        assertTrue(record.mkdirs() && webCache.mkdirs());
        File old = new File(record, "old.mp3");
        File recent = new File(record, "recent.mp3");
        File cached = new File(webCache, "page.html");
        assertTrue(old.createNewFile() && recent.createNewFile() && cached.createNewFile());
        // Two days back (172,800,000 ms) is past the one-day cut-off; recent.mp3 keeps its
        // creation time.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        // Only a second old, yet still expected to be gone: the cache is cleared regardless of
        // age.
        cached.setLastModified(System.currentTimeMillis() - 1000);

        // Runs AsyncTasks inline so the cleanup started by onCreate has finished before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.onCreate();

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertFalse(cached.exists());
    }
}
