/*
 * Holds one snapshot of the server that FTPService posts on the event bus. Each subscriber gets a
 * new object through an @EventHandler method instead of polling, and the test Host keeps every one
 * in order. The main screen fills its rows from these fields.
 */
package model;

/**
 * The server's state as FTPService publishes it. Status: 1 = running, 2 = stopped, 3 = start failed.
 */
public class ServiceStatus {
    private int status;
    /**
     * The port actually bound; the tests expect 2221 when pref_port does not parse as a number.
     */
    private int port;
    private String userId;
    /**
     * Shown on screen only while pref_show_password is on; otherwise the password row is
     * INVISIBLE.
     */
    private String password;
    private boolean sslEnabled;
    /**
     * Shown as "Enabled" or "Disabled"; it follows the perf_anon preference, which is on by
     * default in the tests.
     */
    private boolean anonymousEnabled;
    /**
     * A label for what the server exposes, such as "External storage".
     */
    private String mountPoint;
    /**
     * In the tests, 0 gives implicit TLS with an ftps URL and 1 gives explicit TLS with an ftpes
     * URL.
     */
    private int sslMode;
    /**
     * The tests expect the file name to end with ThemeHelper.cacheKey(url) + ".webp", so the same
     * URL always maps to the same file.
     */
    private String qrCodePath;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isAnonymousEnabled() {
        return anonymousEnabled;
    }

    public void setAnonymousEnabled(boolean anonymousEnabled) {
        this.anonymousEnabled = anonymousEnabled;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public int getSslMode() {
        return sslMode;
    }

    public void setSslMode(int sslMode) {
        this.sslMode = sslMode;
    }

    public String getQrCodePath() {
        return qrCodePath;
    }

    public void setQrCodePath(String qrCodePath) {
        this.qrCodePath = qrCodePath;
    }
}
