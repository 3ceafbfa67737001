/*
 * Creates one SafFileSystem per user, all sharing the context given here; a null user or null home
 * directory makes that constructor throw.
 */
package app.storage.saf;

import android.content.Context;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.User;

public class SafFileSystemProvider implements FileSystemFactory {
	private Context context;

	public SafFileSystemProvider(Context context) {
		this.context = context;
	}

	@Override
	public FileSystemView createFileSystemView(User user) {
		return new SafFileSystem(context, user);
	}
}
