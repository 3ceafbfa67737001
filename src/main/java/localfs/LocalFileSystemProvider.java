/*
 * Takes all of its behaviour from NativeFileSystemFactory, including how a user's home directory
 * maps to a file path.
 */
package localfs;

import android.content.Context;

import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;

/**
 * Serves the user's home directory by file path, through the FTP server's own native file system.
 */
public class LocalFileSystemProvider extends NativeFileSystemFactory {
    public LocalFileSystemProvider(Context context) {
    }
}
