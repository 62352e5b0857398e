package cn.pelritro.elckids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.pelritro.elckids.event.DownloadEvent;
import cn.pelritro.elckids.media.PlayerEngineImpl;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] APK = new byte[20000];
    private HttpServer server;
    private int status;
    private String body;

    @Before
    public void serveVersionAndApk() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean version = exchange.getRequestURI().toString().equals("http://k12.kids-app.example/Api/version.shtml?deviceType=1");
            byte[] bytes = version ? body.getBytes("UTF-8") : APK;
            exchange.sendResponseHeaders(version ? status : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        RxJavaHooks.reset();
        server.stop(0);
    }

    private ActivityController<MainActivity> launch(int status, String body) {
        this.status = status;
        this.body = body;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String version(String code, String mandatory) {
        return "{\"detail\":{\"appVersionCode\":\"" + code + "\",\"appExplain\":\"新增单词练习\","
                + "\"appPath\":\"http://k12.kids-app.example/elc.apk\",\"isMandatory\":\"" + mandatory + "\"}}";
    }

    @Test
    public void newerVersionDownloadsAndOpensInstaller() throws Exception {
        ActivityController<MainActivity> controller = launch(200, version("2", "0"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新增单词练习", shadowOf(update).getMessage().toString());
        assertTrue(shadowOf(update).isCancelable());
        assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.android_auto_update_download_progress, 100), shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

        PlayerEngineImpl player = PlayerEngineImpl.getInstance();
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(DownloadEvent.class));
        controller.destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(DownloadEvent.class));
        assertNotSame(player, PlayerEngineImpl.getInstance());
    }

    @Test
    public void mandatoryUpdateCannotBeCancelled() {
        ActivityController<MainActivity> controller = launch(200, version("2", "1"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        controller.destroy();
    }

    @Test
    public void noDialogForSameVersionServerErrorOrBadBody() {
        launch(200, version("1", "0")).destroy();
        launch(500, "").destroy();
        launch(200, "<html>not json</html>").destroy();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
