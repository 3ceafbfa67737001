/*
 * Runs the Start and Stop clicks a user would make and prints the screen's state after each one.
 * In between, it keeps the server open for the time set in the seconds system property.
 */
package com.garlatia.wififtpserver;

import static com.garlatia.wififtpserver.Host.text;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.garlatia.wififtpserver.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (not a test: the plain test run skips it):
 * mvn -B test -Dtest=StartExample -Dseconds=60
 * opens the main screen, presses Start, serves FTP on 127.0.0.1 for the given seconds, then
 * presses Stop.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = host.open();
        print(activity, "Opened");
        activity.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
        ImageView qr = activity.findViewById(R.id.imgQRCode);
        // Waits only while the image is visible, until its drawable is set, so that the Started
        // line reports the finished image.
        if (qr.getVisibility() == View.VISIBLE) Host.await(() -> qr.getDrawable() != null);
        print(activity, "Started");
        // Long.getLong reads the system property, so -Dseconds=60 gives 60, and an absent or
        // non-numeric value gives 30.
        long seconds = Long.getLong("seconds", 30);
        System.out.println("Serving " + Environment.getExternalStorageDirectory() + " for " + seconds + " s");
        // Blocks the test thread while the server keeps serving; 60 seconds becomes 60000 ms.
        Thread.sleep(seconds * 1000);
        activity.findViewById(R.id.btnStartStop).performClick();
        host.deliver();
        print(activity, "Stopped");
    }

    private static void print(MainActivity activity, String title) {
        System.out.println("== " + title + ": Wi-Fi " + text(activity, R.id.txtWifiStatus) + ", "
                + text(activity, R.id.txtIPAddress) + ", network " + text(activity, R.id.txtNetwork)
                + ", button " + text(activity, R.id.btnStartStop));
        // Server details show only while the status panel is visible, so after Stop just the first
        // line is printed.
        if (activity.findViewById(R.id.serverStatus).getVisibility() != View.VISIBLE) return;
        // The password text is printed only when the screen shows it; otherwise "(hidden)" is
        // printed instead.
        boolean passwordShown = activity.findViewById(R.id.txtPassword).getVisibility() == View.VISIBLE;
        System.out.println("   URL " + text(activity, R.id.txtServerUrl) + ", user " + text(activity, R.id.txtUserId)
                + ", password " + (passwordShown ? text(activity, R.id.txtPassword) : "(hidden)")
                + ", anonymous " + text(activity, R.id.txtAnon) + ", mount point " + text(activity, R.id.txtMount)
                + ", QR image " + (((ImageView) activity.findViewById(R.id.imgQRCode)).getDrawable() != null));
    }
}
