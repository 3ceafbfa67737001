package com.garlatia.wififtpserver;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import com.garlatia.wififtpserver.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void opensWithNetworkRowsAndStartButton() {
        MainActivity activity = host.open();

        assertEquals(2, host.statuses.get(0).getStatus());
        assertEquals("Enabled", ((TextView) activity.findViewById(R.id.txtWifiStatus)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.txtIPAddress)).getText().toString());
        assertEquals("\"HomeNet\"", ((TextView) activity.findViewById(R.id.txtNetwork)).getText().toString());
        assertEquals("Start", ((Button) activity.findViewById(R.id.btnStartStop)).getText().toString());
    }
}
