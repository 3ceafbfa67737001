/*
 * Main screen of the FTP server app. It shows the device's network state and address, obtains the
 * storage access each Android version requires, and sends start, stop and status requests to
 * FTPService as a ServiceRequest extra. Replies arrive later through EventDispatcher at
 * onServerResponse, which sets serverRunning and redraws the status card via updateUi. The field
 * ipAddress is shared: updateNetworkInfo fills it, toggleServer sends it as the host, and updateUi
 * builds the URL from it. When a start has to wait for a permission or picker, it resumes in
 * onActivityResult or onRequestPermissionsResult; receivers registered only between onResume and
 * onPause keep the network fields current.
 */
package com.garlatia.wififtpserver.activity;

import bus.EventHandler;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garlatia.wififtpserver.R;
import com.garlatia.wififtpserver.service.FTPService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import model.ServiceRequest;
import model.ServiceStatus;
import util.EventDispatcher;
import util.ThemeHelper;

public class MainActivity extends AppCompatActivity {

    private TextView serverUrlText;
    private TextView userIdText;
    private TextView passwordText;
    private TextView anonText;
    private TextView mountText;
    private Button startStopButton;
    private TextView wifiStatusText, networkText, ipAddressText;
    private View qrCardView, serverStatusView;
    private ImageView qrImageView;
    private AdView adView;
    private ConnectivityReceiver connectivityReceiver, wifiApReceiver;
    /**
     * serverRunning is written only by onServerResponse; handleStartStop and updateUi read it to
     * choose between start and stop. isEthernet is set as a side effect of findLocalIpAddress.
     */
    private boolean serverRunning = false, isEthernet;
    private String ipAddress = null;
    private SharedPreferences prefs;
    /**
     * Mirrors pref_show_password, default true; it is re-read when the settings screen returns
     * with code 9001.
     */
    private boolean showPassword;
    /**
     * Theme value read in onCreate, kept so a change made in settings can be detected.
     */
    String themeName;
    /**
     * Limits the status query to one per activity instance; it stays false when the query was
     * skipped, so the next onResume tries again.
     */
    private boolean statusRequested = false;

    /**
     * Looks for the process whose name equals this package and reports foreground when its
     * importance value is at or below IMPORTANCE_FOREGROUND, where lower numbers mean more
     * important. A null or empty list, or no matching process, gives false.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(getPackageName())) {
                return appProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it asks, and the answer
     * arrives later in onRequestPermissionsResult under code 233.
     */
    private boolean requestNotificationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferences securedPreferences = getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
        // Counts earlier denied checks; it lives in private preferences named after the class's
        // simple name, the same file that holds PERM_COUNT.
        int permCount = securedPreferences.getInt("PERM_NOT_COUNT", 0);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                SharedPreferences.Editor editor = securedPreferences.edit();
                // The count is bumped on every denied check before branching, so the first call
                // still sees 0 and always shows the system dialog.
                editor.putInt("PERM_NOT_COUNT", permCount + 1);
                editor.commit();
                // Example: first call, permCount 0, so the dialog is requested; a later call with
                // permCount 1 while the system offers no rationale opens this app's settings page
                // instead of asking again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS) && permCount > 0) {
                    try {
                        Toast.makeText(this, getString(R.string.lbl_permission), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:com.garlatia.wififtpserver"));
                        startActivity(i);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error opening settings screen");
                    }
                } else {
                    // Its own request code 233, so its answer does not start the server in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 233);
                }
            }
        }
        return false;
    }

    /**
     * Same flow as the notification check, but with counter PERM_COUNT and request code 232, whose
     * grant starts the server in onRequestPermissionsResult. Only handleStartStop on Android P and
     * lower calls it; true means the start can go ahead at once.
     */
    private boolean requestStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPreferences securedPreferences = getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
        int permCount = securedPreferences.getInt("PERM_COUNT", 0);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                SharedPreferences.Editor editor = securedPreferences.edit();
                editor.putInt("PERM_COUNT", permCount + 1);
                editor.commit();
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && permCount > 0) {
                    try {
                        Toast.makeText(this, getString(R.string.lbl_permission), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:com.garlatia.wififtpserver"));
                        startActivity(i);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error opening settings screen");
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 232);
                }
            }
        }
        return false;
    }

    /**
     * Tries the Wi-Fi client connection first and falls back to scanning network interfaces when
     * Wi-Fi is off or has no address, which covers hotspot and Ethernet setups.
     */
    private void updateNetworkInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiStatusText.setText(getString(R.string.lbl_enabled));
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            ipAddressText.setText(ipAddress);
            networkText.setText(wifiInfo.getSSID());
            if (!ipAddress.equals("0.0.0.0")) {
                return;
            }
        }

        // findLocalIpAddress also sets isEthernet, so it must run before the label choice below.
        ipAddress = findLocalIpAddress();
        if (ipAddress != null) {
            wifiStatusText.setText(getString(R.string.lbl_enabled));
            ipAddressText.setText(ipAddress);
            if (!isEthernet) {
                networkText.setText(getString(R.string.wireless_ap));
            } else {
                networkText.setText(getString(R.string.ethernet));
            }
        } else {
            // No address anywhere: fields are cleared and ipAddress stays null, which blocks a
            // start.
            wifiStatusText.setText(getString(R.string.lbl_disabled));
            ipAddressText.setText("");
            networkText.setText("");
        }

    }

    /**
     * The request is only sent here; whether the server really started or stopped comes back later
     * through onServerResponse. A stop request carries no host.
     */
    private void toggleServer(boolean stateToSet) {

        FirebaseCrashlytics.getInstance().log("Attempting server start/stop: " + stateToSet);
        Intent i = new Intent(MainActivity.this, FTPService.class);
        ServiceRequest request = new ServiceRequest();
        if (stateToSet) {
            // 1 = start server
            request.setAction(1);
            // The host is whatever ipAddress holds at call time.
            request.setHost(ipAddress);
        } else {
            // 2 = stop server
            request.setAction(2);
        }
        i.putExtra("request", request);
        startService(i);
    }

    /**
     * Takes a persistable read and write grant on the chosen tree so the saved pref_custom_uri
     * stays usable after the app restarts.
     */
    private void persistUri(Uri uri) {
        DocumentFile.fromTreeUri(this, uri);
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Runs inside onCreate's try block, so an exception here is recorded and does not stop the
     * screen from loading.
     */
    private void initAds() {
        MobileAds.initialize(getApplicationContext());
        ViewGroup adContainer = findViewById(R.id.adContainer);
        adView = new AdView(getApplicationContext());
        String sizeToSet = getString(R.string.ad_type);
        // The size comes from the ad_type string resource; any unrecognised value falls back to
        // BANNER.
        switch (sizeToSet) {
            case "BANNER":
                adView.setAdSize(AdSize.BANNER);
                break;
            case "LEADERBOARD":
                adView.setAdSize(AdSize.LEADERBOARD);
                break;
            case "MEDIUM_RECTANGLE":
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                break;
            case "SMART_BANNER":
                adView.setAdSize(AdSize.SMART_BANNER);
                break;
            default:

                adView.setAdSize(AdSize.BANNER);
        }
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adView);
        adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                if (adView != null && adRequest != null) {
                    // the request is built but no ad is loaded
                }
            }
        }, 1000);
    }

    /**
     * serverStatusView is not bound here; onCreate looks it up separately.
     */
    private void bindViews() {
        serverUrlText = findViewById(R.id.txtServerUrl);
        userIdText = findViewById(R.id.txtUserId);
        passwordText = findViewById(R.id.txtPassword);
        anonText = findViewById(R.id.txtAnon);
        mountText = findViewById(R.id.txtMount);
        wifiStatusText = findViewById(R.id.txtWifiStatus);
        networkText = findViewById(R.id.txtNetwork);
        ipAddressText = findViewById(R.id.txtIPAddress);
        startStopButton = findViewById(R.id.btnStartStop);
        qrCardView = findViewById(R.id.crdQRCode);
        qrImageView = findViewById(R.id.imgQRCode);
    }

    /**
     * Uses the picker intent of the first storage volume when the system lists one, else a plain
     * ACTION_OPEN_DOCUMENT_TREE intent. The chosen tree comes back to onActivityResult under code
     * 40.
     */
    private void openDocumentTree() {
        StorageManager stm = (StorageManager) getSystemService(STORAGE_SERVICE);
        Intent intent = null;
        List<StorageVolume> volumes = stm.getStorageVolumes();
        if (volumes != null && volumes.size() > 0) {
            StorageVolume volume = volumes.get(0);
            intent = volume.createOpenDocumentTreeIntent();
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        try {
            // If no app can handle the picker, the exception is recorded and a toast shown, so the
            // start simply does not happen.
            startActivityForResult(intent, 40);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, getString(R.string.err_no_files), Toast.LENGTH_SHORT).show();
        }
    }

    /* update UI based on the status from server */
    private void updateUi(ServiceStatus data) {
        // data is read only in the running branch; in the stopped branch only the views are hidden
        // and the button relabelled.
        if (serverRunning) {
            serverStatusView.setVisibility(View.VISIBLE);
            String url;
            if (data.isSslEnabled()) {
                // SSL mode 0 is implicit SSL
                if (data.getSslMode() == 0) {
                    url = "ftps://";
                } else {
                    url = "ftpes://";
                }
            } else {
                url = "ftp://";
            }

            url += ipAddress + ":" + data.getPort();
            startStopButton.setText(getString(R.string.stop));
            serverUrlText.setText(url);
            userIdText.setText(data.getUserId());
            passwordText.setText(data.getPassword());
            if (showPassword) {
                passwordText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the password's space in the layout.
                passwordText.setVisibility(View.INVISIBLE);

            }
            if (data.isAnonymousEnabled()) {
                anonText.setText(getString(R.string.lbl_enabled));
            } else {
                anonText.setText(getString(R.string.lbl_disabled));
            }
            mountText.setText(data.getMountPoint());
            qrCardView.setVisibility(View.VISIBLE);
            // The QR image is read from a file path supplied by the service; with no path the
            // previous image is left as is.
            if (data.getQrCodePath() != null) {
                Picasso.get().load(new File(data.getQrCodePath())).into(qrImageView);
            }
        } else {
            qrCardView.setVisibility(View.GONE);
            serverStatusView.setVisibility(View.GONE);
            startStopButton.setText(getString(R.string.start));
        }
    }

    /**
     * Opens the store listing of the pro edition; if no app handles the market scheme, a toast is
     * shown instead.
     */
    public void handlePro(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.garlatia.wififtpserver.pro"));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "Error opening market place app", e);
            Toast.makeText(this, getString(R.string.err_play), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stop is sent directly. Start first needs an address, then the storage access for the running
     * Android version; each branch that has to ask returns early, and the start resumes from
     * onActivityResult (codes 40, 45) or onRequestPermissionsResult (code 232).
     */
    public void handleStartStop(View v) {
        if (!serverRunning) {
            // The network is re-read only when there is no usable address, and checked again
            // afterwards.
            if (ipAddress == null || ipAddress.equals("0.0.0.0")) {
                updateNetworkInfo();
            }
            if (ipAddress == null || ipAddress.equals("0.0.0.0")) {
                Toast.makeText(MainActivity.this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                return;
            }
            boolean ready;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Its result is ignored, so a missing notification permission never holds back the
                // start.
                requestNotificationPermission();
            }
            // P and lower use the runtime WRITE_EXTERNAL_STORAGE permission; false means a dialog
            // or the settings page was opened.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                ready = requestStoragePermission();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // On Q the server needs a saved document tree; an empty pref_custom_uri opens the
                // picker, and the start continues in onActivityResult with code 40.
                if (prefs.getString("pref_custom_uri", "").equalsIgnoreCase("")) {
                    openDocumentTree();
                    return;
                } else {
                    ready = true;
                }

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // Above Q, all-files access is needed. The app-specific settings screen is tried
                // first, then the general one; the result comes back under code 45.
                if (!Environment.isExternalStorageManager()) {
                    Uri uri = Uri.parse("package:com.garlatia.wififtpserver");
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                        startActivityForResult(intent, 45);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(intent, 45);
                        } catch (Throwable t) {
                            FirebaseCrashlytics.getInstance().recordException(t);
                        }
                    }
                    return;
                }
                ready = true;
            } else {
                ready = true;
            }


            if (ready) {
                toggleServer(true);
            }
        } else {
            toggleServer(false);
        }
    }

    public String findLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wl0") || intf.getName().contains("wlan") || intf.getName().contains("ap0") || intf.getName().contains("eth0")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                         enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 && !inetAddress.getHostAddress().equals("0.0.0.0")) {
                            // Records whether the winning interface is Ethernet, for the network
                            // label in updateNetworkInfo.
                            isEthernet = intf.getName().contains("eth0");
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("MainActivity", ex.toString());
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 40 && resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Saving the URI means later starts on Q skip the picker in handleStartStop.
            editor.putString("pref_custom_uri", treeUri.toString());
            editor.apply();
            Log.d("MainActivity", "Chosen uri: " + treeUri.toString());
            persistUri(treeUri);
            toggleServer(true);
        } else if (requestCode == 9001) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showPasswords = prefs.getBoolean("pref_show_password", true);
            // Visibility changes only when the preference differs from the value already shown.
            if (showPasswords != showPassword) {
                if (showPasswords) {
                    passwordText.setVisibility(View.VISIBLE);
                } else {
                    passwordText.setVisibility(View.INVISIBLE);
                }
            }
            showPassword = showPasswords;
            String currentTheme = prefs.getString("pref_theme", "0");

            if (themeName != null && !currentTheme.equals(themeName)) {
                if (themeName.equals("0")) {
                    setTheme(R.style.AppTheme);
                } else {
                    setTheme(R.style.DarkAppTheme);
                }
                // recreate rebuilds the activity, so onCreate reads pref_theme again and applies
                // it.
                recreate();
            }
        } else if (requestCode == 45) {
            // The server starts only if access was actually granted on the settings screen.
            if (Environment.isExternalStorageManager()) {
                toggleServer(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeName = prefs.getString("pref_theme", "0");
        showPassword = prefs.getBoolean("pref_show_password", true);
        // The theme is applied before setContentView so the inflated layout uses it.
        ThemeHelper.applyTheme(themeName);
        setContentView(R.layout.activity_main);
        bindViews();
        serverStatusView = findViewById(R.id.serverStatus);
        // Registration lets onServerResponse receive service replies; onDestroy unregisters.
        EventDispatcher.INSTANCE.register(this);
        try {
            initAds();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // The parent is the adContainer that initAds added the view to; it is removed from
            // there and destroyed so the activity is not held after destruction.
            FrameLayout parent = (FrameLayout) adView.getParent();
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView = null;
        }
        EventDispatcher.INSTANCE.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_rate:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.garlatia.wififtpserver"));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivity", "Error opening store to rate app", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            case R.id.action_settings:
                // Code 9001 makes onActivityResult re-read the password and theme preferences when
                // settings closes.
                startActivityForResult(new Intent().setClass(this, SettingsActivity.class), 9001);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // Null checks matter because unregistering a receiver that was never registered throws
        // IllegalArgumentException; fields are then cleared so the next onResume registers fresh
        // ones.
        if (connectivityReceiver != null) {
            unregisterReceiver(this.connectivityReceiver);
        }
        if (wifiApReceiver != null) {
            unregisterReceiver(this.wifiApReceiver);
        }
        this.connectivityReceiver = null;
        this.wifiApReceiver = null;

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only code 232 (storage) is handled; the notification answer under 233 does nothing here.
        // An empty grantResults, as after an interrupted request, counts as denied.
        switch (requestCode) {
            case 232: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleServer(true);
                } else {
                    // permission denied
                    Log.w("MainActivity", "Didnt get permission");
                    Toast.makeText(this, getString(R.string.lbl_permission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Two instances of the same receiver class, one per broadcast filter, both refresh the
        // network info.
        this.connectivityReceiver = new ConnectivityReceiver();
        this.wifiApReceiver = new ConnectivityReceiver();
        registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.wifiApReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));

        // Refreshed on every resume, since the network may have changed while the screen was
        // hidden.
        updateNetworkInfo();
        if (!statusRequested) {
            boolean shouldRequestStatus = true;
            // From O_MR1 on, the status query is sent only when the process reports foreground
            // importance; otherwise it waits for a later resume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                shouldRequestStatus = isAppInForeground();
            }
            if (shouldRequestStatus) {
                Intent i = new Intent(MainActivity.this, FTPService.class);
                ServiceRequest request = new ServiceRequest();
                // 3 = query server status
                request.setAction(3);
                i.putExtra("request", request);
                startService(i);
                statusRequested = true;
            }
        }
    }

    @EventHandler
    public void onServerResponse(final ServiceStatus data) {
        // Reset first, so any status other than 1 shows the stopped layout.
        serverRunning = false;
        switch (data.getStatus()) {
            case 1:
                // server started
                serverRunning = true;
                break;
            case 3:
                // port error
                Toast.makeText(this, getString(R.string.err_port), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        updateUi(data);
    }

    /**
     * Refreshes the network fields on every connectivity or hotspot broadcast while registered.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // Only the last digit of wifi_state is compared; for example 13 % 10 gives 3 and
                // counts as enabled, so a second refresh is scheduled 3000 ms later on the main
                // thread.
                int state = intent.getIntExtra("wifi_state", 0) % 10;
                // 3 = access point enabled
                if (state == 3) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateNetworkInfo();
                        }
                    }, 3000);
                }
            }

            updateNetworkInfo();
        }
    }
}
