/*
 * Drives the version check and update flow end to end against local servers. HTTPS traffic for
 * HOST goes through a proxy socket that accepts CONNECT, wraps the tunnel in TLS with a freshly
 * generated certificate, and answers the version request with the status and body each test sets.
 * Plain HTTP goes to a local server that returns APK for any path. AsyncTask and RxJava IO work
 * run inline, so launching MainActivity and idling the main looper completes the whole flow before
 * the assertions.
 */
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
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * 20000 zero bytes is more than one 8192-byte read buffer, so the download loop runs several
     * times and reports intermediate progress.
     */
    private static final byte[] APK = new byte[20000];
    private static final String HOST = "k12.kids-app.example";
    /**
     * Built once per class from one key store that is both key and trust source. It serves the
     * tunnel's server side and is the client's default socket factory, so the client accepts the
     * certificate.
     */
    private static SSLContext tls;
    private HttpServer server;
    private ServerSocket tunnel;
    private SSLSocketFactory defaultSocketFactory;
    /**
     * The status and body the tunnel thread sends for the version request; launch sets them before
     * the activity starts.
     */
    private int status;
    private String body;

    @BeforeClass
    public static void makeServerCertificate() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "k12.p12");
        // Generates an RSA key pair whose CN and SAN both name HOST, so hostname checks on the
        // HTTPS connection pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "k12", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-storepass", "secret", "-keystore", store.getPath()).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    }

    @Before
    public void serveVersionAndApk() throws Exception {
        // Port 0 picks a free port. As the HTTP proxy, this server receives every plain-HTTP
        // request, including the APK download.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::answerVersionOverTls).start();
        // With these proxy properties, HttpURLConnection sends http requests to server and opens
        // https through CONNECT on tunnel, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Makes work scheduled on Schedulers.io() run immediately on the calling thread.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // Runs AsyncTasks such as DownloadApkTask synchronously on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The proxy's CONNECT tunnel, ending in TLS for HOST: answers the version check with status and body. */
    private void answerVersionOverTls() {
        while (!tunnel.isClosed()) {
            try (Socket plain = tunnel.accept()) {
                // Anything other than a CONNECT to HOST on port 443 is dropped by closing the
                // socket.
                if (!head(plain.getInputStream()).startsWith("CONNECT " + HOST + ":443 ")) continue;
                plain.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("UTF-8"));
                // Layers TLS over the tunnel socket; autoClose false leaves closing the plain
                // socket to the try block.
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                secure.setUseClientMode(false);
                boolean version = head(secure.getInputStream()).startsWith("GET /Api/version.shtml?deviceType=1 ");
                byte[] bytes = version ? body.getBytes("UTF-8") : new byte[0];
                OutputStream out = secure.getOutputStream();
                // Other paths get a 404 with an empty body. Connection: close with an exact
                // Content-Length lets the client read the whole body and not reuse this socket.
                out.write(("HTTP/1.1 " + (version ? status : 404) + " X\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(bytes);
                secure.close();
            } catch (IOException e) {
                // this connection ended early, or the tunnel was closed
            }
        }
    }

    /**
     * Reads one byte at a time up to the blank line, so no bytes past the header block are taken
     * from the stream. It throws EOFException when the peer closes first.
     */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c == -1) throw new EOFException();
            head.append((char) c);
        }
        return head.toString();
    }

    @After
    public void stopServer() throws IOException {
        // Undoes the process-wide proxy, TLS and RxJava settings from setup so they do not leak
        // into other tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        RxJavaHooks.reset();
        server.stop(0);
        // Closing makes the blocked accept throw, and the isClosed check then ends the tunnel
        // thread.
        tunnel.close();
    }

    private ActivityController<MainActivity> launch(int status, String body) {
        // Stored before the activity is built, since the version check may run during setup.
        this.status = status;
        this.body = body;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains anything still queued on the main looper, so a dialog from the check is showing
        // before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String version(String code, String mandatory) {
        // JSON shaped like VersionInfo; the http appPath sends the APK download to the plain proxy
        // server.
        return "{\"detail\":{\"appVersionCode\":\"" + code + "\",\"appExplain\":\"新增单词练习\","
                + "\"appPath\":\"http://k12.kids-app.example/elc.apk\",\"isMandatory\":\"" + mandatory + "\"}}";
    }

    @Test
    public void newerVersionDownloadsAndOpensInstaller() throws Exception {
        // Code "2" gets a dialog while "1" does not, and isMandatory "0" keeps the dialog
        // cancelable with a cancel button.
        ActivityController<MainActivity> controller = launch(200, version("2", "0"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新增单词练习", shadowOf(update).getMessage().toString());
        assertTrue(shadowOf(update).isCancelable());
        assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // With inline AsyncTasks, the click downloads the APK at once; idling then delivers the
        // queued progress events and the installer launch.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        Application app = RuntimeEnvironment.getApplication();
        // All 20000 bytes arrive, so done reaches total and the last progress event is 100; the
        // progress dialog must be closed afterwards.
        assertEquals(app.getString(R.string.android_auto_update_download_progress, 100), shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The installer's data URI points at the written file, whose bytes must match what the
        // server sent.
        assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

        PlayerEngineImpl player = PlayerEngineImpl.getInstance();
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(DownloadEvent.class));
        // Destroying the activity must remove the DownloadEvent subscriber and replace the player
        // engine singleton.
        controller.destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(DownloadEvent.class));
        assertNotSame(player, PlayerEngineImpl.getInstance());
    }

    @Test
    public void mandatoryUpdateCannotBeCancelled() {
        ActivityController<MainActivity> controller = launch(200, version("2", "1"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(update).isCancelable());
        // No negative button is set for a mandatory update, so that button view stays hidden.
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        controller.destroy();
    }

    @Test
    public void noDialogForSameVersionServerErrorOrBadBody() {
        // Covers the same version, an HTTP 500 and a non-JSON body. One null check is enough
        // because none of the three may show any alert dialog.
        launch(200, version("1", "0")).destroy();
        launch(500, "").destroy();
        launch(200, "<html>not json</html>").destroy();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
