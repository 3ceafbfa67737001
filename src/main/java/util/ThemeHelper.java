/*
 * Holds two stateless helpers: one sets the app-wide AppCompat night mode from the theme
 * preference, the other turns text into a stable name for cached files such as the QR image.
 */
package util;

import androidx.appcompat.app.AppCompatDelegate;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ThemeHelper {
    /**
     * pref_theme "0" is the light theme, anything else the dark one. AppTheme is a DayNight theme,
     * so night mode gives it the colours of DarkAppTheme.
     */
    public static void applyTheme(String themeName) {
        // setDefaultNightMode applies to every AppCompat activity and recreates the running ones.
        AppCompatDelegate.setDefaultNightMode("0".equals(themeName)
                ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
    }

    /** A file-name-safe key, the same for the same text. */
    public static String cacheKey(String text) {
        // nameUUIDFromBytes gives an MD5-based version-3 UUID, so the same text always yields the
        // same 36-character key.
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
