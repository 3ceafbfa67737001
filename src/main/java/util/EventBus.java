/*
 * Gives static access to the shared dispatcher, and to the encoded keystore password that the TLS
 * test decodes to open res/raw/store.
 */
package util;

/**
 * The app-wide event bus under the name FTPService posts to (the same one as
 * EventDispatcher.INSTANCE), and the password of res/raw/store in Base64.
 */
public class EventBus {
    public static final EventDispatcher bus = EventDispatcher.INSTANCE;

    public static final String keystorePassword = "d2pylJV6oNRdghKdad==";
}
