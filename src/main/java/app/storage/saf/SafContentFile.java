package app.storage.saf;

import aa.j_2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import o9.l_2;
import o9.u_2;

/**
 * File entry backed by a Storage Access Framework document tree.
 */
public class SafContentFile implements l_2 {

	private String treeUri;
	private String relativePath;
	private u_2 user;
	private long size;
	private long lastModified;
	private Context context;
	private String documentName;
	private boolean isFile;
	private ContentResolver resolver;
	private q0.a_2 documentFile;

	public SafContentFile(Context c, u_2 user, String treeUri, String relativePath) {
		this.treeUri = treeUri;
		this.relativePath = normalizePath(relativePath);
		this.context = c;
		resolver = context.getContentResolver();
		// documentName is the URI-decoded last segment of treeUri. It prefixes relativePath in
		// every document ID built here, e.g. "x%20y" with "a/b" gives "x y/a/b".
		String[] treeUriParts = treeUri.split("/");
		documentName = Uri.decode(
			treeUriParts[treeUriParts.length - 1]
		);
		// Resolve the DocumentFile for this path
		documentFile = resolveDocumentFile();
		if (documentFile != null) {
			isFile = documentFile.k();
			// Size is read only for files, so directories keep 0.
			if (isFile) {
				size = documentFile.m();
			}
			lastModified = documentFile.l();
		}
		this.user = user;
	}

	public SafContentFile(
		Context c,
		u_2 user,
		String treeUri,
		String relativePath,
		boolean isFile,
		long size,
		long lastModified
	) {
		this.treeUri = treeUri;
		this.relativePath = normalizePath(relativePath);
		this.context = c;
		resolver = c.getContentResolver();
		String[] treeUriParts = treeUri.split("/");
		documentName = Uri.decode(
			treeUriParts[treeUriParts.length - 1]
		);
		// This constructor takes metadata from the caller instead of the document, but it still
		// resolves the document for later operations.
		this.isFile = isFile;
		this.size = size;
		this.lastModified = lastModified;
		// Resolve the DocumentFile for this path
		documentFile = resolveDocumentFile();
		this.user = user;
	}

	/**
	 * Example: "/a/./b/../c/" becomes "a/b/../c" and then "a/c". A null path becomes "", the tree
	 * root.
	 */
	private String normalizePath(String path) {
		if (path == null) {
			path = "/";
		}
		path = path.replace("/./", "/");
		while (path.startsWith("/")) {
			path = path.substring(1); // Remove any starting root to the relativePath
		}
		if (path.endsWith("/") && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}
		// Only segments that are exactly ".." are removed, so a name like "a..b" passes through
		// unchanged.
		if (path.contains("..")) {
			path = SafUtils.resolvePath(path);
		}
		return path;
	}

	private q0.a_2 resolveDocumentFile() {
		Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
			Uri.parse(treeUri),
			documentName + "/" + relativePath
		);
		// Parse into DocumentFile
		q0.a_2 documentFile = q0.a_2.f(context, docUri);
		return documentFile;
	}

	@Override
	public boolean a() {
		// The directory and any missing parents are created only when the user has a permission
		// match. The result is whether the directory exists afterwards.
		if (k()) {
			q0.a_2 documentFile = SafUtils.findDocumentFile(
				context,
				treeUri,
				relativePath,
				true
			);
			if (documentFile != null) {
				return documentFile.e();
			}
		}
		return false;
	}

	@Override
	public String b() {
		// The path always gets exactly one leading slash. h() and k() use this form as the
		// permission key.
		return "/" + relativePath;
	}

	@Override
	public boolean c(l_2 newName) {
		if (e()) {
			Uri srcUri = documentFile.j();
			try {
				DocumentsContract.renameDocument(
					context.getContentResolver(),
					srcUri,
					newName.getName()
				);
			} catch (FileNotFoundException ex) {
				Log.e("ContentFile", "Error renaming", ex);
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public OutputStream d(long offset) throws IOException {
		if (!k()) {
			throw new IOException("No write permission :" + relativePath);
		}
		q0.a_2 docFile = documentFile;
		// A missing or nonexistent cached document is looked up again, and the file is created
		// along with any missing parent directories. "rwt" truncates existing content, and offset
		// is not applied.
		if (docFile == null || !docFile.e()) {
			docFile =
				SafUtils.findDocumentFile(context, treeUri, relativePath, false);
		}
		return resolver.openOutputStream(docFile.j(), "rwt");
	}

	@Override
	public boolean e() {
		return true;
	}

	@Override
	public InputStream f(long offset) throws IOException {
			// Use ContentResolver to access content
			Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
				Uri.parse(treeUri),
				documentName + "/" + relativePath
			);
			InputStream is = resolver.openInputStream(docUri);
			if (offset > 0) {
				is.skip(offset); // Support for offset
			}
			return is;
	}

	@Override
	public int g() {
		if (!isFile) {
			return 3;
		}
		return 1;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String getName() {
		// For the root (empty path) this returns "".
		String[] pathParts = relativePath.split("/");
		return pathParts[pathParts.length - 1];
	}

	@Override
	public boolean h() {
			// Check if current user can write
			if ("/".equals(relativePath) || (relativePath.equals(""))) {
				return false; // Root cannot be updated
			}

			String permissionsStr = b();
			j_2 perm = user.a(new j_2(permissionsStr));
			if (perm == null) {
				return false; // User Not Matched
			}
			if (documentFile.i() != null) {
				return documentFile.i().a();
			}
			return true; // user matched and there is no parent document to check
	}

	@Override
	public String i() {
		return "user";
	}

	@Override
	public boolean isDirectory() {
		return !isFile;
	}

	@Override
	public String j() {
		return "group";
	}

	@Override
	public boolean k() {
		j_2 userPerm = user.a(new j_2(b()));
		return userPerm != null;
	}

	@Override
	public List l() {
		List files = new ArrayList();

		// create a start point from the tree uri
		Uri defPointUri = Uri.parse(treeUri);
		Uri uri2Explore;
		// An empty path lists the tree's root document. Any other path uses documentName + "/" +
		// relativePath as the document ID.
		if (relativePath.equals("")) {
			String documentsTreeID = DocumentsContract.getTreeDocumentId(defPointUri);
			uri2Explore = DocumentsContract.buildChildDocumentsUriUsingTree(
				defPointUri,
				documentsTreeID
			);
		} else {
			// add the relative path to the uri
			uri2Explore = DocumentsContract.buildChildDocumentsUriUsingTree(
				defPointUri,
				documentName + "/" + relativePath
			);
		}

		try {
				// in this case, a cursor is used with a projection,
				// which is a list of columns to return from the query
				try (Cursor cursor = resolver.query(
					uri2Explore,
					new String[] {
						DocumentsContract.Document.COLUMN_DOCUMENT_ID, // the key to query
						OpenableColumns.DISPLAY_NAME, // display name
						DocumentsContract.Document.COLUMN_MIME_TYPE, // the type of resource
						DocumentsContract.Document.COLUMN_LAST_MODIFIED, // last modified
						OpenableColumns.SIZE, // size
					},
					null,
					null,
					null
				)) {

					// A null cursor gives an empty list. An exception is logged, and the children
					// collected so far are returned.
					if (cursor == null) {
						Log.d("ContentFile", "Error querying");
					} else {
						// get each child
						while (cursor.moveToNext()) {
							long length = 0L;
							boolean isFile;
							long lastModifiedDate = cursor.getLong(3);
							String type = cursor.getString(2);
							// Only the directory MIME type counts as a directory, and everything
							// else is a file with its size taken from the SIZE column. A root
							// child path "/name" loses its leading slash in normalizePath.
							if (!type.equals("vnd.android.document/directory")) {
								isFile = true;
								length = cursor.getLong(4);
							} else {
								isFile = false;
							}
							files.add(
								new SafContentFile(
									context,
									user,
									treeUri,
									relativePath + "/" + cursor.getString(1),
									isFile,
									length,
									lastModifiedDate
								)
							);
						}
					}
				}
	} catch (Exception e) {
		Log.e("ContentFile", "Error in query", e);
	}

		return files;
	}

	@Override
	public boolean m() {
		return documentFile.e();
	}

	@Override
	public boolean n() {
		return isFile;
	}

	@Override
	public boolean o() {
		return false;
	}

	@Override
	public Uri p() {
		if (documentFile != null) {
			return documentFile.j();
		}
		return null; // Can't handle uri that isn't mapped to a document file
	}

	@Override
	public long q() {
		return lastModified;
	}

	@Override
	public boolean r() {
			// Deleting requires the same check as writing.
			if (h()) {
				return documentFile.d();
			} else {
				return false;
			}
	}

	@Override
	public long s() {
		return size;
	}

	@Override
	public boolean t(long lastModified) {
		// Only the in-memory value changes; the document's timestamp is left as it was.
		this.lastModified = lastModified;
		return true;
	}
}
