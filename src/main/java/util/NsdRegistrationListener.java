/*
 * Receives the NsdManager callbacks for the server's service registration and only writes them to
 * the log under the tag NSD; it changes no state.
 */
package util;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Logs the outcome of the server's NSD (_ftp._tcp) registration.
 */
public class NsdRegistrationListener implements NsdManager.RegistrationListener {
    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // errorCode is an NsdManager failure code, logged as a raw number.
        Log.e("NSD", "Registration failed: " + errorCode);
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e("NSD", "Unregistration failed: " + errorCode);
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        // The registered name can differ from the one requested when the network already has it,
        // so the name is read from serviceInfo.
        Log.d("NSD", "Registered: " + serviceInfo.getServiceName());
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        Log.d("NSD", "Unregistered: " + serviceInfo.getServiceName());
    }
}
