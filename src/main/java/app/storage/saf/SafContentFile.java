package app.storage.saf;

import androidx.documentfile.provider.DocumentFile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.AuthorizationRequest;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.impl.WriteRequest;

/**
 * File entry backed by a Storage Access Framework document tree.
 */
public class SafContentFile implements FtpFile {

	private String treeUri;
	private String relativePath;
	private User user;
	private long size;
	private long lastModified;
	private Context context;
	private String documentName;
	private boolean isFile;
	private ContentResolver resolver;
	private DocumentFile documentFile;

	public SafContentFile(Context c, User user, String treeUri, String relativePath) {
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
			isFile = documentFile.isFile();
			// Size is read only for files, so directories keep 0.
			if (isFile) {
				size = documentFile.length();
			}
			lastModified = documentFile.lastModified();
		}
		this.user = user;
	}

	public SafContentFile(
		Context c,
		User user,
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

	private DocumentFile resolveDocumentFile() {
		Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
			Uri.parse(treeUri),
			documentName + "/" + relativePath
		);
		// Parse into DocumentFile
		return DocumentFile.fromSingleUri(context, docUri);
	}

	@Override
	public boolean mkdir() {
		// The directory and any missing parents are created only when the user has a permission
		// match. The result is whether the directory exists afterwards.
		if (isWritable()) {
			DocumentFile documentFile = SafUtils.findDocumentFile(
				context,
				treeUri,
				relativePath,
				true
			);
			if (documentFile != null) {
				return documentFile.exists();
			}
		}
		return false;
	}

	@Override
	public String getAbsolutePath() {
		// The path always gets exactly one leading slash. isRemovable() and isWritable() use this
		// form as the permission key.
		return "/" + relativePath;
	}

	@Override
	public boolean move(FtpFile newName) {
		if (isRemovable()) {
			Uri srcUri = documentFile.getUri();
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
	public OutputStream createOutputStream(long offset) throws IOException {
		if (!isWritable()) {
			throw new IOException("No write permission :" + relativePath);
		}
		DocumentFile docFile = documentFile;
		// A missing or nonexistent cached document is looked up again, and the file is created
		// along with any missing parent directories. Content from offset on is cut, and writing
		// starts there.
		if (docFile == null || !docFile.exists()) {
			docFile =
				SafUtils.findDocumentFile(context, treeUri, relativePath, false);
		}
		ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(
			resolver.openFileDescriptor(docFile.getUri(), "rw")
		);
		out.getChannel().truncate(offset).position(offset);
		return out;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public InputStream createInputStream(long offset) throws IOException {
			// Use ContentResolver to access content
			Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
				Uri.parse(treeUri),
				documentName + "/" + relativePath
			);
			InputStream is = resolver.openInputStream(docUri);
			while (offset > 0) { // Support for offset; a skip may stop short of it
				long skipped = is.skip(offset);
				if (skipped <= 0) {
					break;
				}
				offset -= skipped;
			}
			return is;
	}

	@Override
	public int getLinkCount() {
		if (!isFile) {
			return 3;
		}
		return 1;
	}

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
	public boolean isRemovable() {
			// Check if current user can write
			if ("/".equals(relativePath) || (relativePath.equals(""))) {
				return false; // Root cannot be updated
			}

			String permissionsStr = getAbsolutePath();
			AuthorizationRequest perm = user.authorize(new WriteRequest(permissionsStr));
			if (perm == null) {
				return false; // User Not Matched
			}
			if (documentFile.getParentFile() != null) {
				return documentFile.getParentFile().canWrite();
			}
			return true; // user matched and there is no parent document to check
	}

	@Override
	public String getOwnerName() {
		return "user";
	}

	@Override
	public boolean isDirectory() {
		return !isFile;
	}

	@Override
	public String getGroupName() {
		return "group";
	}

	@Override
	public boolean isWritable() {
		AuthorizationRequest userPerm = user.authorize(new WriteRequest(getAbsolutePath()));
		return userPerm != null;
	}

	@Override
	public List listFiles() {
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
							if (!type.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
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
	public boolean doesExist() {
		return documentFile.exists();
	}

	@Override
	public boolean isFile() {
		return isFile;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public Uri getPhysicalFile() {
		if (documentFile != null) {
			return documentFile.getUri();
		}
		return null; // Can't handle uri that isn't mapped to a document file
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public boolean delete() {
			// Deleting requires the same check as writing.
			if (isRemovable()) {
				return documentFile.delete();
			} else {
				return false;
			}
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public boolean setLastModified(long lastModified) {
		// Only the in-memory value changes; the document's timestamp is left as it was.
		this.lastModified = lastModified;
		return true;
	}
}
