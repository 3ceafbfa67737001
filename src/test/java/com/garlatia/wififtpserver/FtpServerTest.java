/*
 * End-to-end tests that press MainActivity's start/stop button and then talk to the real FTP
 * server over loopback with Apache Commons Net clients. Each test runs under the Host rule, which
 * records every ServiceStatus and hands started intents to FTPService. press() clicks and then
 * delivers, so any assertion after it sees the settled state. A test reads the server's outcome
 * from the last entry in host.statuses. setUp writes a fresh free port to pref_port for every
 * test.
 */
package com.garlatia.wififtpserver;

import static com.garlatia.wififtpserver.Host.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.garlatia.wififtpserver.activity.MainActivity;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.garlatia.wififtpserver.service.FTPService;
import com.garlatia.wififtpserver.service.ScheduledStopWorker;
import com.garlatia.wififtpserver.service.ScheduledStopWroker;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import model.ServiceRequest;
import util.EventBus;
import util.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    @Rule
    public final Host host = new Host();

    private SharedPreferences prefs;
    private MainActivity activity;
    private int port;

    @Before
    public void setUp() throws IOException {
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Binds an ephemeral port and closes it, leaving a number that is free at that moment.
        port = Host.freePort();
        // commit writes synchronously, so the screen opened afterwards reads the new port.
        prefs.edit().putString("pref_port", String.valueOf(port)).commit();
    }

    /**
     * A click only queues a request to FTPService; deliver hands it over and waits for the
     * resulting status, so callers can assert right away.
     */
    private void press() {
        activity.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
    }

    private String text(int id) {
        return Host.text(activity, id);
    }

    /**
     * Binding succeeds only when nothing is listening, so true means the server has released the
     * port and false means it is still bound.
     */
    private static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void startServesFilesToTheUserAndAnonymous() throws Exception {
        // Host registered a primary external dir, and files written here appear at the root of the
        // FTP listing.
        File home = Environment.getExternalStorageDirectory();
        Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes());
        activity = host.open();
        press();
        // 1 is the running status.
        assertEquals(1, host.statuses.get(host.statuses.size() - 1).getStatus());

        FTPClient client = connect(port);
        // android/android are the credentials the default settings accept.
        assertTrue(client.login("android", "android"));
        // Listing, retrieving and storing each need a data connection; in passive mode the client
        // opens it to the server.
        client.enterLocalPassiveMode();
        boolean listed = false;
        // |= keeps the flag true once any entry matches.
        for (FTPFile file : client.listFiles()) listed |= file.getName().equals("hello.txt");
        assertTrue(listed);
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("hello.txt", download));
        assertEquals("hello", download.toString());
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("up".getBytes())));
        assertTrue(client.makeDirectory("dir"));
        // A move into the new directory; the bytes are then checked on disk, which shows that
        // writes land in the served folder.
        assertTrue(client.rename("up.txt", "dir/moved.txt"));
        assertArrayEquals("up".getBytes(), Files.readAllBytes(new File(home, "dir/moved.txt").toPath()));
        assertTrue(client.deleteFile("dir/moved.txt"));
        assertFalse(new File(home, "dir/moved.txt").exists());
        client.disconnect();

        FTPClient anonymous = connect(port);
        // Anonymous login takes any e-mail-style password while perf_anon is at its default, which
        // is on.
        assertTrue(anonymous.login("anonymous", "me@example.com"));
        anonymous.disconnect();
    }

    @Test
    public void settingsRuleLoginAndWrites() throws Exception {
        // read-only, no anonymous login, and a port that is no number falls back to 2221
        prefs.edit().putBoolean("pref_read_only", true).putBoolean("perf_anon", false)
                .putString("pref_port", "21x").commit();
        // The port "21x" does not parse, so the URL below shows the fallback port 2221.
        Files.write(new File(Environment.getExternalStorageDirectory(), "a.txt").toPath(), "a".getBytes());
        activity = host.open();
        press();
        assertEquals("ftp://127.0.0.1:2221", text(R.id.txtServerUrl));
        assertEquals("Disabled", text(R.id.txtAnon));

        FTPClient anonymous = connect(2221);
        // With perf_anon false the anonymous login is refused.
        assertFalse(anonymous.login("anonymous", "me@example.com"));
        anonymous.disconnect();
        FTPClient client = connect(2221);
        assertTrue(client.login("android", "android"));
        client.enterLocalPassiveMode();
        // Read-only still allows downloads, while every write below (store, mkdir, delete) fails.
        assertTrue(client.retrieveFile("a.txt", new ByteArrayOutputStream()));
        assertFalse(client.storeFile("b.txt", new ByteArrayInputStream("b".getBytes())));
        assertFalse(client.makeDirectory("dir"));
        assertFalse(client.deleteFile("a.txt"));
        client.disconnect();
    }

    @Test
    public void screenShowsTheRunningServer() {
        // With pref_show_password off, the password row keeps its place in the layout but is
        // INVISIBLE.
        prefs.edit().putBoolean("pref_show_password", false).commit();
        activity = host.open();
        press();

        assertEquals("Stop", text(R.id.btnStartStop));
        assertEquals("ftp://127.0.0.1:" + port, text(R.id.txtServerUrl));
        assertEquals("android", text(R.id.txtUserId));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtPassword).getVisibility());
        assertEquals("Enabled", text(R.id.txtAnon));
        assertEquals("External storage", text(R.id.txtMount));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverStatus).getVisibility());
        // The QR file already has content when the running status arrives.
        assertTrue(new File(host.statuses.get(host.statuses.size() - 1).getQrCodePath()).length() > 0);
        ImageView qr = activity.findViewById(R.id.imgQRCode);
        // The ImageView is filled asynchronously, so the test waits up to 20 s for a drawable.
        Host.await(() -> qr.getDrawable() != null);
    }

    @Test
    public void stopsFromTheButtonAndFromTheNotification() throws Exception {
        activity = host.open();
        // Two presses: the first starts the server, the second stops it.
        press();
        press();
        // 2 is stopped: the status panel is GONE and the port is released.
        assertEquals(2, host.statuses.get(host.statuses.size() - 1).getStatus());
        assertEquals("Start", text(R.id.btnStartStop));
        assertEquals(View.GONE, activity.findViewById(R.id.serverStatus).getVisibility());
        assertTrue(portFree(port));

        press();
        // Started again, so the server now holds the port.
        assertFalse(portFree(port));
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        // The foreground notification uses channel Free_Channel, which exists in
        // NotificationManager, and its first action is Stop.
        assertEquals("Free_Channel", notification.getChannelId());
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("Free_Channel"));
        assertEquals("Stop", notification.actions[0].title.toString());
        // The service holds one Wi-Fi lock while it runs and releases it on stop.
        assertEquals(1, shadowOf(host.app.getSystemService(WifiManager.class)).getActiveLockCount());
        // The action's PendingIntent starts FTPService with a stop request, and deliver then hands
        // that request on.
        notification.actions[0].actionIntent.send();
        host.deliver();
        assertEquals("Start", text(R.id.btnStartStop));
        assertTrue(portFree(port));
        assertEquals(0, shadowOf(host.app.getSystemService(WifiManager.class)).getActiveLockCount());
    }

    @Test
    public void portInUseShowsThePortError() throws Exception {
        // Holding the port during the start makes the server fail to bind; the socket closes at
        // the end of the try, after the status is in.
        try (ServerSocket taken = new ServerSocket(port)) {
            activity = host.open();
            press();
        }
        // 3 means the start failed, and the user sees the err_port toast.
        assertEquals(3, host.statuses.get(host.statuses.size() - 1).getStatus());
        assertEquals(host.app.getString(R.string.err_port), ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(R.id.btnStartStop));
    }

    @Test
    public void secondStartAndResumeShowTheRunningServer() throws Exception {
        activity = host.open();
        press();
        FTPClient client = connect(port);
        assertTrue(client.login("android", "android"));

        // Sends a second start straight to the running service, bypassing the button.
        ServiceRequest start = new ServiceRequest();
        start.setAction(1);
        start.setHost("127.0.0.1");
        host.app.startService(new Intent(host.app, FTPService.class).putExtra("request", start));
        host.deliver();
        // The service answers with another running status instead of restarting, and the existing
        // control connection still works.
        assertEquals(1, host.statuses.get(host.statuses.size() - 1).getStatus());
        assertTrue(client.sendNoOp()); // the same server still serves

        activity = host.open(); // a new screen asks for the status on resume
        assertEquals("Stop", text(R.id.btnStartStop));
        assertEquals("ftp://127.0.0.1:" + port, text(R.id.txtServerUrl));
        client.disconnect();
    }

    @Test
    public void startNeedsANetworkAddress() {
        // Turning Wi-Fi off removes the address that Host provided.
        host.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        activity = host.open();
        // the interfaces of this machine decide whether an address is found without Wi-Fi
        String address = activity.findLocalIpAddress();
        press();
        // Either no address is found, so the start is refused with the not_connected toast, or
        // another interface's address appears in the URL.
        if (address == null) {
            assertEquals(host.app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
            assertEquals("Start", text(R.id.btnStartStop));
        } else {
            assertEquals("ftp://" + address + ":" + port, text(R.id.txtServerUrl));
        }
    }

    @Test
    public void implicitTls() throws Exception {
        // Mode 0 with an implicit client, where TLS starts on connect, and the ftps scheme.
        serveOverTls("0", true, "ftps");
    }

    @Test
    public void explicitTls() throws Exception {
        // Mode 1 with an explicit client, which upgrades with AUTH TLS after a plain connect, and
        // the ftpes scheme.
        serveOverTls("1", false, "ftpes");
    }

    private void serveOverTls(String sslMode, boolean implicit, String scheme) throws Exception {
        // perf_ftps turns TLS on, and pref_ssl_mode picks implicit or explicit.
        prefs.edit().putBoolean("perf_ftps", true).putString("pref_ssl_mode", sslMode).commit();
        Files.write(new File(Environment.getExternalStorageDirectory(), "tls.txt").toPath(), "secret".getBytes());
        activity = host.open();
        press();
        String url = scheme + "://127.0.0.1:" + port;
        assertEquals(url, text(R.id.txtServerUrl));
        // The QR file name comes from the cache key of the whole URL, so ftps and ftpes URLs for
        // the same port get different files.
        assertTrue(host.statuses.get(host.statuses.size() - 1).getQrCodePath().endsWith(ThemeHelper.cacheKey(url) + ".webp"));

        KeyStore store = KeyStore.getInstance("PKCS12"); // trust the app's own certificate
        // The keystore password is kept encoded in EventBus and is Base64-decoded here.
        store.load(host.app.getResources().openRawResource(R.raw.store),
                new String(Base64.decode(EventBus.keystorePassword, Base64.DEFAULT)).toCharArray());
        FTPSClient client = new FTPSClient(implicit);
        // Verification runs against the certificates in the app's own store rather than the system
        // roots, so the handshake accepts the server's certificate.
        client.setTrustManager(TrustManagerUtils.getDefaultTrustManager(store));
        client.connect("127.0.0.1", port);
        assertTrue(client.login("android", "android"));
        // PBSZ 0 must come before PROT P, which puts data connections under TLS as well, so the
        // listing and download below travel encrypted.
        client.execPBSZ(0);
        client.execPROT("P");
        client.enterLocalPassiveMode();
        // Listing a single name returns just that file.
        assertEquals(1, client.listFiles("tls.txt").length);
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("tls.txt", download));
        assertEquals("secret", download.toString());
        client.disconnect();
    }

    @Test
    public void scheduledStopOnSomeMakers() throws Exception {
        // Work is looked up by tag, and the tag is the worker's class name.
        WorkManager workManager = WorkManager.getInstance(host.app);
        String tag = ScheduledStopWorker.class.getName();
        activity = host.open();
        press();
        assertTrue(workManager.getWorkInfosByTag(tag).get().isEmpty()); // not on this maker
        // Stops the server before the maker changes, so the next start is the one that schedules.
        press();

        String maker = Build.MANUFACTURER;
        // Build.MANUFACTURER is set to a maker the app schedules a stop for; the finally block
        // restores it so other tests see the real value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
        try {
            press();
            WorkInfo scheduled = workManager.getWorkInfosByTag(tag).get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, scheduled.getState());
            // The initial delay is read from the WorkSpec through the work database.
            WorkSpec spec = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(host.app) // off the main thread
                    .getWorkDatabase().workSpecDao().getWorkSpec(scheduled.getId().toString())).get();
            // 359 minutes is 21,540,000 ms, one minute short of six hours.
            assertEquals(TimeUnit.MINUTES.toMillis(359), spec.initialDelay);
            press(); // stopped earlier: the scheduled stop is cancelled
            assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(scheduled.getId()).get().getState());

            // when the delay is over, WorkManager runs the worker; so does the other version of it
            for (String worker : new String[] {spec.workerClassName, ScheduledStopWroker.class.getName()}) {
                // Starts the server again before each worker runs.
                press();
                assertEquals("Stop", text(R.id.btnStartStop));
                // An inline executor (Runnable::run) lets doWork run synchronously on this thread,
                // as WorkManager would run it once the delay is over.
                WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                        new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
                ((Worker) WorkerFactory.getDefaultWorkerFactory()
                        .createWorkerWithDefaultFallback(host.app, worker, parameters)).doWork();
                // Hands any stop the worker sent on to FTPService before the button is checked.
                host.deliver();
                assertEquals("Start", text(R.id.btnStartStop));
                assertTrue(portFree(port));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void osTimeoutStopsTheServer() {
        activity = host.open();
        press();
        // onTimeout is the system callback for a foreground service whose time limit has run out;
        // the test expects the server to stop itself.
        host.service().onTimeout(1);
        Host.await(() -> text(R.id.btnStartStop).equals("Start"));
        assertTrue(portFree(port));

        press();
        // The two-argument form with the data-sync type is the newer callback, and it must also
        // end in the stopped state.
        host.service().onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        Host.await(() -> text(R.id.btnStartStop).equals("Start"));
        assertTrue(portFree(port));
    }
}
