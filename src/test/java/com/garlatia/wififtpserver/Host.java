/*
 * A JUnit rule whose deliver() is the core: Robolectric only records startService calls, so
 * deliver feeds each recorded intent to a ServiceController for FTPService and waits for the
 * matching status. Statuses reach it through the event bus, because the rule registers itself as a
 * subscriber. after() stops a service that is still running, tears down every opened screen and
 * unsubscribes, so no state carries over to the next test.
 */
package com.garlatia.wififtpserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.android.externalstorage.FolderDocumentsProvider;
import com.garlatia.wififtpserver.activity.MainActivity;
import com.garlatia.wififtpserver.service.FTPService;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import bus.EventHandler;
import model.ServiceRequest;
import model.ServiceStatus;
import util.EventDispatcher;

/**
 * Does Android's part for the app under Robolectric and no more: creates the providers the
 * manifest declares, gives the device a Wi-Fi address on this machine, grants what a user grants,
 * and delivers each intent the app starts to FTPService.
 */
public class Host extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every status posted while the rule is active, oldest first; tests read the last entry as the
     * current state.
     */
    public final List<ServiceStatus> statuses = new CopyOnWriteArrayList<>();
    /**
     * Null until the first intent is delivered, and replaced once the service has stopped itself.
     */
    private ServiceController<FTPService> service;
    /**
     * Every screen opened through open(), kept so after() can destroy them and current() can find
     * the newest.
     */
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    /**
     * Raised by one for each startCommand, as Android numbers start ids.
     */
    private int startId;
    private final int sdk = Build.VERSION.SDK_INT; // a test may change it

    @Override
    protected void before() throws Exception {
        // GET_PROVIDERS lists the manifest's providers, and each one is created with its own
        // ProviderInfo, so its authority resolves as it does on a device.
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The screen shows the SSID in quotes, as "HomeNet".
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        ShadowEnvironment.addExternalDir("primary"); // the device's shared storage volume
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granted by default; a test can deny it with allFilesAccess(false).
        allFilesAccess(true);
        // From here on onStatus receives every ServiceStatus, which deliver waits on.
        EventDispatcher.INSTANCE.register(this);
    }

    @Override
    protected void after() {
        // Restored first, so the stop below runs at the real API level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // A stop is sent only when a service exists and has not already stopped itself, so the
        // next test starts with the port released.
        if (service != null && !shadowOf(service.get()).isStoppedBySelf()) {
            ServiceRequest stop = new ServiceRequest();
            stop.setAction(2);
            app.startService(new Intent(app, FTPService.class).putExtra("request", stop));
            deliver();
        }
        // pause, stop and destroy in lifecycle order, so each screen goes through its full
        // teardown.
        for (ActivityController<MainActivity> activity : activities) activity.pause().stop().destroy();
        EventDispatcher.INSTANCE.unregister(this);
    }

    /** Opens the main screen as the launcher does and hands its status request on. */
    public MainActivity open() {
        // setup runs create, start and resume; the status request the screen sends then waits in
        // the started-service queue.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        // Running that request lets the returned screen already show the current state.
        deliver();
        return controller.get();
    }

    /** Registers the stand-in for Android's external-storage documents provider as Android does. */
    public void registerDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        // Only callers holding MANAGE_DOCUMENTS may read or write through this provider.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /** The user's answer in the all-files access settings screen. */
    public void allFilesAccess(boolean granted) {
        // Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid: MODE_ALLOWED when granted,
        // MODE_IGNORED otherwise.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The screen of the newest opened one, after any recreation. */
    public MainActivity current() {
        // Throws IndexOutOfBoundsException if no screen was opened.
        return activities.get(activities.size() - 1).get();
    }

    @EventHandler
    public void onStatus(ServiceStatus status) {
        // Called on the main thread by the dispatcher; every post appends, duplicates included.
        statuses.add(status);
    }

    public FTPService service() {
        // Null before any intent was delivered; otherwise the current instance, which may already
        // have stopped itself.
        return service == null ? null : service.get();
    }

    /** Delivers the started intents one by one, each once the status of the one before is out. */
    public void deliver() {
        Intent intent;
        // Drains the queue of started intents, including any that a screen or the service starts
        // while an earlier one is handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A new service is created for the first intent, or after the last instance stopped
            // itself, as Android creates a new instance.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(FTPService.class, intent).create();
            }
            int before = statuses.size();
            // Every intent must carry a ServiceRequest under "request"; a stop (action 2) must
            // also end in stopSelf before the next intent.
            boolean stop = ((ServiceRequest) intent.getSerializableExtra("request")).getAction() == 2;
            service.withIntent(intent).startCommand(0, ++startId);
            // Waiting for one more status than before keeps requests strictly in order: with 2
            // statuses recorded, a start returns only once the third arrives.
            await(() -> statuses.size() > before && (!stop || shadowOf(service.get()).isStoppedBySelf()));
        }
    }


    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static FTPClient connect(int port) throws IOException {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        return client;
    }

    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket closes on return, so the number is
        // free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper, with the clock going on as the threads work, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock limit of 20,000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances Robolectric's clock by 20 ms and runs what is due, then sleeps 20 ms so the
            // server threads make real progress; that allows at most about 1,000 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
