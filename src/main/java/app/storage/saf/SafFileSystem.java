/*
 * Gives an FTP user a view over a document tree whose URI is the user's home directory. The view
 * keeps only a working-path string and builds a fresh SafContentFile for every lookup. That class
 * normalizes the path and checks whether the document exists.
 */
package app.storage.saf;

import android.content.Context;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

/**
 * Implement the FileSystem for DocumentTrees URIs
 */
public class SafFileSystem implements FileSystemView {

	private String rootPath;
	private String currentPath;
	private User user;
	private Context context;

	public SafFileSystem(Context c, User user) {
		this.context = c;
		if (user == null) {
			throw new IllegalArgumentException("user can not be null");
		}
		if (user.getHomeDirectory() == null) {
			throw new IllegalArgumentException(
				"User home directory can not be null"
			);
		}
		this.user = user;
		this.rootPath = user.getHomeDirectory();
		// The empty path names the tree root. Relative names are joined onto the working path with
		// a slash, so "docs" becomes "/docs".
		this.currentPath = "";
	}

	@Override
	public FtpFile getFile(String newPath) {
			if (!newPath.startsWith("/")) {
				newPath = currentPath + "/" + newPath; // Relative
			}
			return new SafContentFile(context, user, rootPath, newPath);
	}

	@Override
	public FtpFile getHomeDirectory() {
			return new SafContentFile(context, user, rootPath, ""); // the tree root
	}

	@Override
	public boolean isRandomAccessible() {
		return true; // createOutputStream writes from the given offset
	}

	@Override
	public FtpFile getWorkingDirectory() {
			return new SafContentFile(context, user, rootPath, currentPath); // Relative
	}

	@Override
	public boolean changeWorkingDirectory(String newWD) {
			if (!newWD.startsWith("/")) {
				newWD = this.currentPath + "/" + newWD; // Relative
			}
			SafContentFile newFile = new SafContentFile(context, user, rootPath, newWD);

			// Files and missing documents are refused, and the working path stays as it was. On
			// success the joined path is stored as written, so "/a/../b" stays in that form.
			if (newFile.isFile() || !newFile.doesExist()) {
				return false;
			}
			// otherwise it was a new legit directory
			this.currentPath = newWD;
			return true;
	}

	@Override
	public void dispose() {}
}
