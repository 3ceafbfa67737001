/*
 * Tests the main screen on its own under the Host rule: the network rows, the settings round trip,
 * the store links and the permission gates before a start. Some tests read Robolectric's queue of
 * started services directly through sentRequest, to show that a click sent nothing or exactly one
 * request. Others deliver the request to see the server's effect on the screen.
 */
package com.garlatia.wififtpserver;

import static com.garlatia.wififtpserver.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.garlatia.wififtpserver.activity.MainActivity;
import com.garlatia.wififtpserver.activity.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;

import model.ServiceRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    private void setWifiAddress(String address) throws Exception {
        // A fresh WifiInfo with only the address set; the SSID is left unset.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(address));
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /** The action of the request the screen sent to FTPService, or 0 for none. */
    private int sentRequest() {
        // Takes the next queued intent and so removes it; each call looks at one request.
        Intent intent = shadowOf(host.app).getNextStartedService();
        return intent == null ? 0 : ((ServiceRequest) intent.getSerializableExtra("request")).getAction();
    }

    private void menu(MainActivity activity, int item) {
        // The screen's toolbar serves as the action bar under appcompat's action_bar id, and
        // performIdentifierAction runs a menu item as a tap would.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void opensWithNetworkRowsAndStartButton() {
        MainActivity activity = host.open();

        // The first status answers the screen's resume request: 2, stopped.
        assertEquals(2, host.statuses.get(0).getStatus());
        assertEquals("Enabled", text(activity, R.id.txtWifiStatus));
        assertEquals("127.0.0.1", text(activity, R.id.txtIPAddress));
        // WifiInfo returns the SSID in quotes, and the row shows them.
        assertEquals("\"HomeNet\"", text(activity, R.id.txtNetwork));
        assertEquals("Start", text(activity, R.id.btnStartStop));
    }

    @Test
    public void networkRowsFollowWifiAndBroadcasts() throws Exception {
        MainActivity activity = host.open();
        setWifiAddress("127.0.0.2");
        // The broadcast is handled on the main looper, so the await lets the screen reread the
        // address.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await(() -> text(activity, R.id.txtIPAddress).equals("127.0.0.2"));

        // hotspot on (13): refreshed now and again after 3 s, when it has an address
        host.app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        // One looper pass, so the immediate refresh runs before the address changes.
        Host.await(() -> true);
        setWifiAddress("127.0.0.3");
        // Advancing 3 s fires the delayed refresh, which picks up the new address.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("127.0.0.3", text(activity, R.id.txtIPAddress));

        // Wi-Fi off: this machine's interfaces decide
        host.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await(() -> true);
        String address = activity.findLocalIpAddress();
        if (address == null) {
            assertEquals("Disabled", text(activity, R.id.txtWifiStatus));
            assertEquals("", text(activity, R.id.txtIPAddress));
        } else {
            assertEquals(address, text(activity, R.id.txtIPAddress));
            // Without Wi-Fi the network row names the kind of interface instead of an SSID.
            assertTrue(text(activity, R.id.txtNetwork).matches("Wireless AP|Ethernet"));
        }
    }

    @Test
    public void settingsScreenChangesWhatTheNextStartAndTheScreenUse() throws Exception {
        MainActivity activity = host.open();
        activity.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
        // The password row is visible by default.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtPassword).getVisibility());
        menu(activity, R.id.action_settings);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the request code the screen uses to open settings.
        assertEquals(9001, opened.requestCode);
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        // Every key the app reads must be declared in the preference XML.
        for (String key : new String[] {"pref_port", "pref_userid", "pref_password", "perf_anon", "pref_read_only",
                "perf_ftps", "pref_ssl_mode", "pref_mount", "pref_show_password", "pref_theme"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        int port = Host.freePort();
        ((EditTextPreference) settings.findPreference("pref_port")).setText(String.valueOf(port));
        ((EditTextPreference) settings.findPreference("pref_userid")).setText("me");
        ((CheckBoxPreference) settings.findPreference("pref_show_password")).setChecked(false);
        // Even a cancelled result makes the screen reread the preferences, so the password row is
        // hidden at once.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtPassword).getVisibility());

        ((ListPreference) settings.findPreference("pref_theme")).setValue("1");
        // With pref_theme at "1" (dark), this result recreates the screen in night mode.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        // The recreation runs on the main looper, so the test waits until Host's newest controller
        // holds a new instance.
        Host.await(() -> host.current() != activity);
        MainActivity dark = host.current();
        host.deliver(); // its status request
        // The night bit of uiMode confirms that the dark theme is active.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        dark.findViewById(R.id.btnStartStop).performClick(); // stop, then start with the new settings
        host.deliver();
        dark.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
        // Port and user ID reach the server only on the next start, not while it runs.
        assertEquals("ftp://127.0.0.1:" + port, text(dark, R.id.txtServerUrl));
        assertEquals("me", text(dark, R.id.txtUserId));
    }

    @Test
    public void rateAndProOpenTheStore() {
        MainActivity activity = host.open();
        menu(activity, R.id.action_rate);
        // The Rate item opens the store page for this package.
        assertEquals("market://details?id=com.garlatia.wififtpserver",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnPro).performClick();
        assertEquals("market://details?id=com.garlatia.wififtpserver.pro",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent.
        shadowOf(host.app).checkActivities(true); // no store app answers
        menu(activity, R.id.action_rate);
        // Rate fails with no toast, while Pro shows err_play.
        assertNull(ShadowToast.getLatestToast());
        activity.findViewById(R.id.btnPro).performClick();
        assertEquals(host.app.getString(R.string.err_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionUpToApi28() {
        // At API 28 the app asks for WRITE_EXTERNAL_STORAGE at runtime; Host restores SDK_INT
        // after the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        MainActivity activity = host.open();
        activity.findViewById(R.id.btnStartStop).performClick();
        // 232 is the request code for the storage permission.
        assertEquals(232, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is sent to FTPService until the permission is granted.
        assertEquals(0, sentRequest());
        activity.onRequestPermissionsResult(232, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows lbl_permission and still sends nothing.
        assertEquals(host.app.getString(R.string.lbl_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sentRequest());

        // asked before and no rationale: the app's settings page
        activity.findViewById(R.id.btnStartStop).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The settings intent names this package through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.garlatia.wififtpserver", details.getDataString());

        // Granting it in the callback sends the start (action 1) without another click.
        activity.onRequestPermissionsResult(232, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, sentRequest());
    }

    @Test
    public void allFilesAccessFromApi30AndNotificationPermission() {
        // POST_NOTIFICATIONS is denied and all-files access is off.
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.allFilesAccess(false);
        MainActivity activity = host.open();
        activity.findViewById(R.id.btnStartStop).performClick();
        // One click asks for the notification permission and also opens the all-files access
        // screen with request code 45.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowActivity.IntentForResult access = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(45, access.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.intent.getAction());
        assertEquals(0, sentRequest());

        // On return the app checks the app op, not the result code, so with access still denied
        // nothing is sent.
        shadowOf(activity).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, sentRequest()); // still no access
        host.allFilesAccess(true);
        shadowOf(activity).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        // Once access is allowed, the same return sends the start.
        assertEquals(1, sentRequest());
    }
}
