package app.storage.saf;

import android.content.Context;

import o9.j_2;
import o9.l_2;
import o9.u_2;

/**
 * Implement the FileSystem for DocumentTrees URIs
 */
public class SafFileSystem implements j_2 {

	private String rootPath;
	private String currentPath;
	private u_2 user;
	private Context context;

	public SafFileSystem(Context c, u_2 user) {
		this.context = c;
		if (user == null) {
			throw new IllegalArgumentException("user can not be null");
		}
		if (user.b() == null) {
			throw new IllegalArgumentException(
				"User home directory can not be null"
			);
		}
		this.user = user;
		// The user's home serves as the tree URI for every file. currentPath starts as "", the
		// tree root.
		this.rootPath = user.b();
		this.currentPath = "";
	}

	@Override
	public l_2 a(String newPath) {
			return new SafContentFile(context, user, rootPath, currentPath + "/" + newPath); // Relative
	}

	@Override
	public l_2 b() {
			return new SafContentFile(context, user, rootPath, currentPath); // Relative
	}

	@Override
	public boolean c(String newWD) {
			// Absolute paths are used as given, and relative ones are joined to the current path.
			// SafContentFile strips the extra leading slashes.
			if (!newWD.startsWith("/")) {
				newWD = this.currentPath + "/" + newWD; // Relative
			}
			SafContentFile newFile = new SafContentFile(context, user, rootPath, newWD);

			// The working directory changes only to a directory that exists.
			if (newFile.n() || !newFile.m()) {
				return false;
			}
			// otherwise it was a new legit directory
			this.currentPath = newWD;
			return true;
	}

	@Override
	public void dispose() {}
}
