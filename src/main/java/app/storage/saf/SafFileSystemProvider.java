package app.storage.saf;

import android.content.Context;

import o9.i_2;
import o9.j_2;
import o9.u_2;

public class SafFileSystemProvider implements i_2 {
	private Context context;

	public SafFileSystemProvider(Context context) {
		this.context = context;
	}

	@Override
	public j_2 a(u_2 user) {
		// Each call builds a new file system, which rejects a null user or a null home.
		return new SafFileSystem(context, user);
	}
}
