/*
 * Runs an Apache FtpServer inside an Android service. Each start intent carries a ServiceRequest
 * whose action code chooses start (1), stop (2) or status (3). onStartCommand answers status
 * requests itself and hands start and stop to a small thread pool. There, startServer reads the
 * preferences, builds the listener, users and file system, and starts the server; it then
 * advertises it over NSD, writes a QR code, goes foreground and holds a Wi-Fi lock. stopServer
 * undoes those steps and ends the service; the system timeout callbacks and ScheduledStopWorker
 * also reach it. The running, startFailed and stopping flags are shared across pool threads, and
 * publishStatus reports them on the event bus after every change.
 */
package com.garlatia.wififtpserver.service;

import org.apache.ftpserver.usermanager.impl.WritePermission;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garlatia.wififtpserver.R;
import com.garlatia.wififtpserver.activity.MainActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import localfs.LocalFileSystemProvider;

import model.ServiceRequest;
import model.ServiceStatus;

import org.apache.ftpserver.ftplet.UserManager;

import qrcode.MatrixToBitmap;

import app.storage.saf.SafFileSystemProvider;

import util.EventBus;
import util.IoUtils;
import util.NsdRegistrationListener;
import util.ThemeHelper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class FTPService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Filled on the first start or stop request and reused after that.
     */
    private SharedPreferences preferences;
    /**
     * Loaded from the ftp.properties asset on the first start; it stays null until then.
     */
    private Properties properties;
    /**
     * Set when a server is created and set back to null by stopServer.
     */
    private FtpServer server;

    /**
     * 0 selects implicit TLS (ftps scheme) and any other value explicit TLS (ftpes scheme); a
     * preference that does not parse falls back to 1.
     */
    private int sslMode;

    /**
     * The fields from port to qrCodePath describe the server that is running. They are copied only
     * after server.start() returns, so publishStatus never shows the settings of an attempt that
     * failed before that point.
     */
    private int port;
    private String userId;
    private String password;
    private boolean ftps;
    private boolean anonymous;
    /**
     * Holds the display label from mountPoints, not the numeric preference index.
     */
    private String mountPoint;
    private String qrCodePath;

    /**
     * Resource labels indexed by mount point number; startServer reads it with the index it parsed
     * from pref_mount.
     */
    private String[] mountPoints;

    /**
     * True only from a successful server.start() until stopServer finishes; publishStatus reports
     * status 1 from it.
     */
    private boolean running = false;
    /**
     * Set when the start block throws and cleared at the next start attempt; it makes
     * publishStatus report 3 instead of 2 while the server is not running.
     */
    private boolean startFailed = false;
    /**
     * Set for the duration of stopServer's teardown; a call that sees it true only publishes the
     * status and returns.
     */
    private boolean stopping = false;

    /**
     * Created by the first request that is not a status request: 2 core threads, up to 3, a 5
     * second keep-alive and a queue bounded at 50. onDestroy shuts it down.
     */
    private ThreadPoolExecutor executor;

    /**
     * Built once, together with its channel; the channel id "Free_Channel" must match the one the
     * builder uses.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NsdManager nsdManager;
    private NsdRegistrationListener nsdListener;

    /**
     * A new lock is acquired on each successful start and released in stopServer.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * UUID string of the pending ScheduledStopWorker request, or null when none is queued;
     * stopServer cancels the work by this id.
     */
    private String scheduledWorkId;



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // shutdown() refuses new tasks but still runs tasks already queued; the FTP server itself
        // is not stopped here.
        if(executor != null && !executor.isShutdown()) executor.shutdown();
        super.onDestroy();
    }

    /**
     * An intent without a "request" extra does nothing, which includes the null intent of a sticky
     * restart. START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {


        try {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("request")) {
                // The extra must be a ServiceRequest; any other type makes the cast throw, and the
                // outer catch only records that.
                final ServiceRequest req = (ServiceRequest) intent.getExtras().get("request");

                // 3 = status request
                if (req.getAction() == 3) {
                    publishStatus();
                    // stopSelf(startId) stops the service only if no newer start command has
                    // arrived, so a status check does not end a start that was just requested.
                    if (!running) {
                        // service was started to get the status.
                        stopSelf(startId);
                    }
                }else{
                    // Start and stop both go through the pool, so a stop runs on a worker thread
                    // and waits for the monitor that a start in progress holds.
                    if(executor == null){
                        executor = new ThreadPoolExecutor(2, 3, 5L, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<Runnable>(50));
                    }

                    // With 3 busy threads and 50 queued tasks, execute throws
                    // RejectedExecutionException; the catch below only records it.
                    executor.execute(new ServerStartTask(req));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return START_STICKY;

    }

    /**
     * Moves one request onto a pool thread; it runs whichever action startServer handles, stop
     * included.
     */
    class ServerStartTask implements Runnable{
        private final ServiceRequest request;
        public ServerStartTask(ServiceRequest request){
            this.request = request;
        }

        @Override
        public void run() {
            startServer(request);
        }
    }

    /**
     * Does the lazy setup first, then reads the preferences fresh on every call so each start
     * picks up changed settings; the action switch then starts, stops or reports.
     */
    private void startServer(ServiceRequest request) {
        int portNumber;

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        if (mountPoints == null) {
            mountPoints = getResources().getStringArray(R.array.pref_mount_points);
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "Free_Channel")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true);
            NotificationManagerCompat.from(this).createNotificationChannel(
                    new NotificationChannelCompat.Builder("Free_Channel", NotificationManagerCompat.IMPORTANCE_LOW)
                            .setName(getString(R.string.app_name)).build());
        }
        // The listener instance is kept so that unregisterNsdService can pass the same object that
        // registerService received.
        if (nsdManager == null) {
            nsdManager = (NsdManager) getSystemService(NSD_SERVICE);
            nsdListener = new NsdRegistrationListener();


        }


        // Text that does not parse, for example "" or "abc", falls back to port 2221.
        String portstr = preferences.getString("pref_port", "2221");
        try {
            portNumber = Integer.parseInt(portstr);
        } catch (Exception e) {
            portNumber = 2221;
        }

        String userid = preferences.getString("pref_userid", "android");
        String pass = preferences.getString("pref_password", "android");
        boolean ftps = preferences.getBoolean("perf_ftps", false);
        boolean anon = preferences.getBoolean("perf_anon", true);
        // pref_mount holds the index as a string; text that does not parse becomes 0.
        String mount = preferences.getString("pref_mount", "0");
        boolean readOnly = preferences.getBoolean("pref_read_only", false);
        String customUri = preferences.getString("pref_custom_uri", "");
        int mountPoint;
        try {
            mountPoint = Integer.parseInt(mount);
        } catch (Exception e) {
            mountPoint = 0;
        }

        // Because the index is 0 from API 29 on, the index 4 check below never triggers there, and
        // the reported mount label is always mountPoints[0]; applyMountPoint uses the custom value
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //API 29+: force external storage
            mountPoint = 0;
        }

        String sslm = preferences.getString("pref_ssl_mode", "1");
        try {
            sslMode = Integer.parseInt(sslm);
        } catch (Exception e) {
            sslMode = 1;
        }


        switch (request.getAction()) {
            case 1: // start
                // The monitor serializes starts with each other and with the synchronized
                // stopServer, so two queued start requests cannot both pass the running check.
                synchronized (this) {
                    if (running) {
                        // already running. quit
                        FirebaseCrashlytics.getInstance().log("Server already running. Skipping. " + this.toString());
                        publishStatus();
                        return;
                    }
                    startFailed = false;
                    try {

                        if (properties == null) loadProperties();


                        FtpServerFactory serverFactory = new FtpServerFactory();

                        ListenerFactory listenerFactory = new ListenerFactory();
                        listenerFactory.setPort(portNumber);
                        // Idle timeout 0 here, and max idle time 0 on both users, turn off the
                        // server's idle disconnects.
                        listenerFactory.setIdleTimeout(0);

                        if (ftps) {
                            try {
                                // SslConfigurationFactory reads the keystore from a File, so the
                                // bundled resource is copied to files/store on every FTPS start,
                                // overwriting any earlier copy.
                                InputStream inputStream = getResources().openRawResource(R.raw.store);
                                SslConfigurationFactory sslfactory = new SslConfigurationFactory();
                                // The keystore password is kept Base64-encoded and decoded here.
                                sslfactory.setKeystorePassword(new String(Base64.decode(EventBus.keystorePassword, Base64.DEFAULT)));
                                File storeFile = new File(getFilesDir(), "store");
                                FileOutputStream storeOut = new FileOutputStream(storeFile);
                                byte[] buffer = new byte[4096];
                                // read returns -1 at the end of the stream, which ends the loop.
                                for (int n; (n = inputStream.read(buffer)) > 0; ) storeOut.write(buffer, 0, n);
                                IoUtils.closeQuietly(storeOut);
                                IoUtils.closeQuietly(inputStream);
                                sslfactory.setKeystoreFile(storeFile);
                                sslfactory.setKeystoreType("PKCS12");

                                listenerFactory.setSslConfiguration(sslfactory.createSslConfiguration());

                                //explicit or implicit
                                if (sslMode == 0) {
                                    listenerFactory.setImplicitSsl(true);
                                }


                            } catch (Exception e) {
                                // Keystore failures are logged and recorded but do not abort the
                                // start.
                                Log.e("FTPService", "Error opening keystore");
                                FirebaseCrashlytics.getInstance().recordException(e);


                            }

                        }


                        // replace the default listener
                        serverFactory.addListener("default", listenerFactory.createListener());

                        // Both users are saved to the factory's default user manager on each
                        // start.
                        UserManager userManager = serverFactory.getUserManager();

                        BaseUser user = new BaseUser();
                        user.setName(userid);
                        user.setPassword(pass);
                        user.setEnabled(true);

                        // Index 4 is the custom location. Below API 29, a blank customUri such as
                        // "  " falls back to 0, so applyMountPoint does not set a blank home
                        // directory.
                        if (mountPoint == 4 && customUri.trim().length() == 0) mountPoint = 0;

                        applyMountPoint(mountPoint, user, customUri);

                        user.setMaxIdleTime(0);

                        // When readOnly is set, the list stays empty, so no write permission is
                        // granted. The anonymous user shares the same list object, so both users
                        // get identical rights.
                        List authorities = new ArrayList<>();
                        if (!readOnly) {
                            authorities.add(new WritePermission());
                        }
                        user.setAuthorities(authorities);

                        userManager.save(user);

                        if (anon) {
                            // No password is set for the anonymous user; its home directory comes
                            // from the same mount point index as the named user's.
                            BaseUser anonUser = new BaseUser();
                            anonUser.setName("anonymous");
                            anonUser.setEnabled(true);
                            anonUser.setMaxIdleTime(0);
                            anonUser.setAuthorities(authorities);

                            applyMountPoint(mountPoint, anonUser, customUri);

                            userManager.save(anonUser);
                        }

                        server = serverFactory.createServer();

                        // For example, API 28 with index 4 gets SafFileSystemProvider, and API 33
                        // with any index gets LocalFileSystemProvider.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { //29
                            if (mountPoint <= 3) {
                                //below 29 use internal and/or external storage with file paths.
                                serverFactory.setFileSystem(new LocalFileSystemProvider(getApplicationContext()));
                            } else {
                                //below 29 custom (saf)
                                serverFactory.setFileSystem(new SafFileSystemProvider(getApplicationContext()));
                            }
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) { //29
                            //29 we need to use SAF for external and any other paths
                            serverFactory.setFileSystem(new SafFileSystemProvider(getApplicationContext()));
                        } else {
                            //30+ use internal and/or external storage with file paths.
                            serverFactory.setFileSystem(new LocalFileSystemProvider(getApplicationContext()));
                        }

                        server.start();
                        // running is set right after start(), so if a later step throws,
                        // publishStatus still reports 1 even though the catch sets startFailed.
                        running = true;
                        this.port = portNumber;
                        this.ftps = ftps;
                        this.userId = userid;
                        this.password = pass;
                        this.anonymous = anon;
                        // Stores the label rather than the index; for example, index 2 stores
                        // mountPoints[2].
                        this.mountPoint = mountPoints[mountPoint];

                        // Advertised over DNS-SD as "WiFiFTP", with type _ftp._tcp and the same
                        // port, so clients on the network can find it.
                        registerNsdService("WiFiFTP", portNumber);
                        // The host comes from the request, not from the device. With FTPS on,
                        // sslMode 0 switches the scheme to ftps and any other mode to ftpes,
                        // keeping the same host and port.
                        String url = "ftp://" + request.getHost() + ":" + portNumber;

                        //create QR code file
                        if (ftps) {
                            if (sslMode == 0) {
                                url = "ftps://" + request.getHost() + ":" + portNumber;
                            } else {
                                url = "ftpes://" + request.getHost() + ":" + portNumber;
                            }
                        }

                        // Kept in a field so publishStatus can pass the image path to the UI.
                        qrCodePath = createQrCodeFile(url);

                        PendingIntent pending;
                        // API 31+ requires an explicit mutability flag, so FLAG_IMMUTABLE is used
                        // there; older versions use FLAG_UPDATE_CURRENT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                    PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        // The notification's Stop button re-enters onStartCommand with action 2,
                        // which reaches stopServer through the pool.
                        Intent stopIntent = new Intent(this, FTPService.class);
                        ServiceRequest stopReq = new ServiceRequest();
                        stopReq.setAction(2);
                        stopIntent.putExtra("request", stopReq);

                        PendingIntent stopPending;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            stopPending = PendingIntent.getService(this, 0, stopIntent,
                                    PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            stopPending = PendingIntent.getService(this, 0, stopIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        String title = getString(R.string.app_name);
                        String note = getString(R.string.note_server_running);
                        notificationBuilder
                                .setContentTitle(title)
                                .setContentText(note)
                                .setSmallIcon(R.drawable.not)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                                .setContentIntent(pending)
                                .setOngoing(true)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .addAction(R.drawable.ic_clear_black_24dp, getString(R.string.stop), stopPending);

                        Notification nt = notificationBuilder.build();
                        // Assigning flags replaces every flag the builder set, leaving only
                        // FLAG_ONGOING_EVENT.
                        nt.flags = Notification.FLAG_ONGOING_EVENT;

                        // Both branches use notification id 1492; from API 33 the three-argument
                        // form also declares the data sync foreground service type.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            startForeground(1492, nt);
                        } else {
                            startForeground(1492, nt, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                        }

                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio active while clients
                        // transfer with the screen off.
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FTPServer");

                        wifiLock.acquire();

                        FirebaseCrashlytics.getInstance().log("Server started with: " + portNumber +
                                ", ssl: " + ftps +
                                ", mode: " + sslMode +
                                ". " + this.toString() + " " + Build.VERSION.SDK_INT);

                        // Runs only on API 35+ and only for manufacturers matched by
                        // needsScheduledStop; the work id is saved so stopServer can cancel the
                        // pending stop.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                            needsScheduledStop()) {
                            //schedule a server stop after 359 minutes on these devices

                            WorkRequest scheduledWork = new OneTimeWorkRequest.Builder(ScheduledStopWorker.class)
                                    .setInitialDelay(359, TimeUnit.MINUTES)
                                    .build();

                            WorkManager.getInstance(this)
                                    .enqueue(scheduledWork);
                            scheduledWorkId = scheduledWork.getId().toString();
                            FirebaseCrashlytics.getInstance().log("Scheduled work request: " + scheduledWorkId);
                        }

                    } catch (Exception e) {
                        Log.e("FTPService", "Error starting server", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // A failure before start() returns leaves running false, so the status
                        // published below is 3 (start failed).
                        startFailed = true;

                    } finally {
                        // Runs on success and on failure, so every start request produces a status
                        // event.
                        publishStatus();
                    }


                }

                break;
            case 2: // stop
                stopServer();

                break;
            case 3: // status
                publishStatus();

                if (!running) {
                    // service was started to get the status.
                    stopSelf();
                }
                break;
        }
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        FirebaseCrashlytics.getInstance().log("Received timeout from os, attempting shutdown. Sig1");
        stopServer();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        FirebaseCrashlytics.getInstance().log("Received timeout from os, attempting shutdown. Sig2");
        stopServer();
    }

    /**
     * Synchronized with the start block, so a stop waits for a start in progress to finish. The
     * order is: cancel the scheduled stop, release the Wi-Fi lock, stop the server, publish the
     * stopped status, leave the foreground, unregister NSD, then stopSelf.
     */
    private synchronized void stopServer() {
        Log.d("FTPService", "Attempting stop");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            // The cancel happens before the stopping check, so the pending scheduled stop is
            // dropped even when this call returns early.
            if(scheduledWorkId != null && !scheduledWorkId.isEmpty()){
                //Cancel work
                WorkManager.getInstance(this).cancelWorkById(UUID.fromString(scheduledWorkId));
                FirebaseCrashlytics.getInstance().log("Stopped scheduled work request: " + scheduledWorkId);
                scheduledWorkId = null;

            }
        }

        if(stopping){
            FirebaseCrashlytics.getInstance().log("Another thread is attempting to stop server. skipping. " + this.toString());
            publishStatus();
            return;
        }

        stopping = true;

        try {
            // Each teardown step has its own try block, so a failure in one still lets the server
            // stop and the status be published.
            if(wifiLock != null){
                if(wifiLock.isHeld()) wifiLock.release();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            Log.e("FTPService", "Error stopping server", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        stopping = false;

        // Clearing server and running lets the next start request build a new server.
        this.server = null;

        running = false;

        publishStatus();

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        // Any exception from unregistering, for example when nothing was registered, is caught and
        // logged inside.
        unregisterNsdService();

        FirebaseCrashlytics.getInstance().log("Server stop block completed. " + this.toString());

        // stopSelf() with no id ends the service even if other start commands are pending.
        stopSelf();
    }

    private boolean needsScheduledStop() {
        // Compares Build.MANUFACTURER, ignoring case, with three fixed names; any other
        // manufacturer gets no scheduled stop.
        String manufacturer = Build.MANUFACTURER;

        if(manufacturer.equalsIgnoreCase("vivo") ||
            manufacturer.equalsIgnoreCase("oppo") ||
            manufacturer.equalsIgnoreCase("oneplus")) {

            return true;
        }

        return false;
    }

    /**
     * The file name is built from ThemeHelper.cacheKey of the URL, so an unchanged URL reuses the
     * cached file instead of encoding again. Otherwise it encodes a 700×700 QR code, converts it
     * to a Bitmap and writes it as WebP at quality 90.
     */
    private String createQrCodeFile(String qr) {
        //create QR code file
        MultiFormatWriter writer = new MultiFormatWriter();
        String fileName = getCacheDir().getAbsolutePath() + "/" + ThemeHelper.cacheKey(qr) + ".webp";

        File file = new File(fileName);
        if(file.exists()){
            return fileName;
        }

        FileOutputStream out = null;
        try {
            BitMatrix bitMatrix = writer.encode(qr, BarcodeFormat.QR_CODE, 700, 700);
            Bitmap bmp = new MatrixToBitmap().convert(bitMatrix);

            out = new FileOutputStream(fileName);
            bmp.compress(Bitmap.CompressFormat.WEBP, 90, out);



        } catch (WriterException | FileNotFoundException e) {
            Log.e("FTPService", "Error creating QR code", e);
        } finally {
            IoUtils.closeQuietly(out);
        }

        return fileName;
    }

    /**
     * If the asset cannot be opened, properties stays null and the next start tries again; if
     * reading fails later, a partly loaded object remains.
     */
    private void loadProperties() {
        InputStream input = null;
        try {
            input = getAssets().open("ftp.properties");
            properties = new Properties();
            properties.load(input);
        } catch (IOException e) {
            Log.e("FTPService", "Error opening props file", e);
        } finally {
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * The result of registration arrives asynchronously through nsdListener; only exceptions
     * thrown immediately are caught here, such as the listener already being registered.
     */
    private void registerNsdService(String name, int port) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(name);
        serviceInfo.setServiceType("_ftp._tcp");
        serviceInfo.setPort(port);

        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (Exception e) {
            Log.e("FTPService", "Error registering nsd service");
        }
    }

    /**
     * From API 29 the index is ignored and the custom value becomes the home directory; an exactly
     * empty string means the external storage root. Below 29, indexes 0 to 4 map to fixed paths,
     * and any other index leaves the home directory unset.
     */
    private void applyMountPoint(int mountPoint, BaseUser user, String custom) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //29 - custom (saf)
            String path = "".equals(custom) ? Environment.getExternalStorageDirectory().getAbsolutePath() : custom;

            user.setHomeDirectory(path);
            return;
        }

        switch (mountPoint) {
            case 0:
                //external
                user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            case 1:
                //internal
                user.setHomeDirectory("/");
                break;
            case 2:
                //common camera directory
                user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM");
                break;
            case 3:
                //movies directory
                user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies");
                break;
            case 4:
                //custom
                user.setHomeDirectory(custom);
                break;
        }
    }

    private void unregisterNsdService() {
        try {
            // Passes the same listener that registerService received; errors, including a listener
            // that was never registered, are only logged.
            nsdManager.unregisterService(nsdListener);
        } catch (Exception e) {
            Log.e("FTPService", "Error unregistering NSD service", e);
        }
    }

    /**
     * Status 1 carries the connection details, including the password, from the fields set after a
     * successful start; 3 means the last start failed and 2 means stopped. It is called from both
     * the main thread and pool threads.
     */
    protected void publishStatus() {
        ServiceStatus status = new ServiceStatus();
        if (running) {
            status.setStatus(1); // running
            status.setPort(port);
            status.setUserId(userId);
            status.setPassword(password);
            status.setSslEnabled(ftps);
            status.setAnonymousEnabled(anonymous);
            status.setMountPoint(mountPoint);
            status.setSslMode(sslMode);
            status.setQrCodePath(qrCodePath);
        } else if (startFailed) {
            status.setStatus(3); // start failed
        } else {
            status.setStatus(2); // stopped
        }
        EventBus.bus.post(status);
    }
}
