/*
 * Path helpers for document trees: finding or creating a document under a tree URI, resolving ".."
 * segments in a path string, and broadcasting a media-scan request for a URI.
 */
package app.storage.saf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.util.Stack;

public abstract class SafUtils {

	/**
	 * Finds the document for the given path, creating missing parts.
	 *
	 * @param isDirectory whether the last path segment is created as a directory
	 */
	public static synchronized DocumentFile findDocumentFile(
		Context c,
		String treeUri,
		String relativePath,
		boolean isDirectory
	) {
			// Static synchronized, so two calls cannot run this walk at once and race to create
			// the same missing segment.
			DocumentFile root;
			// Resolve against rootUri
			Uri uri = Uri.parse(treeUri);
			root =
				DocumentFile.fromTreeUri(
					c,
					DocumentsContract.buildDocumentUriUsingTree(
						uri,
						DocumentsContract.getTreeDocumentId(uri)
					)
				);

			DocumentFile parent = null;
			String[] pathSegments = relativePath.split("\\/");

			// Walks the path one segment at a time from the tree root, matching names
			// case-insensitively and skipping empty segments. A missing middle segment becomes a
			// directory, and the last becomes a directory or an octet-stream file as isDirectory
			// says. For "a/b.txt" with false, "a" is created as a folder and "b.txt" as a file.
			for (int i = 0; i < pathSegments.length; i++) {
				if (!"".equals(pathSegments[i])) {
					parent = findChild(root, pathSegments[i]);
					if (parent == null || !parent.exists()) {
						if (isDirectory || i < pathSegments.length - 1) {
							parent = root.createDirectory(pathSegments[i]);
						} else {
							parent = root.createFile("application/octet-stream", pathSegments[i]);
						}
					}
					root = parent;
				}
			}
			// Null when the path has no non-empty segment, such as "" or "/".
			return parent;
	}

	private static DocumentFile findChild(
		DocumentFile parent,
		String segmentName
	) {
		for (DocumentFile f : parent.listFiles()) {
			if (segmentName.equalsIgnoreCase(f.getName())) {
				return f;
			}
		}
		// No match
		return null;
	}

	/**
	 * Send broadcast to force update in media listeners
	 */
	public static void notifyMediaScanner(Context c, Uri u) {
		if (c != null && u != null) {
			c.sendBroadcast(
				new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					u
				)
			);
		}
	}

	/**
	 * Resolves ".." segments in the given path.
	 */
	public static String resolvePath(String path) {
		final String[] parts = path.split("/");
		final Stack<String> stack = new Stack<>();

		// Each ".." drops the last kept segment and is ignored when none is left. For example,
		// "a/b/../c" gives "a/c" and "../x" gives "x".
		for (final String part : parts) {
			if (part.equals("..")) {
				if (stack.size() > 0) {
					stack.pop();
				}
			} else {
				stack.push(part);
			}
		}
		if (stack.size() == 0) {
			return "";
		} else {
			return TextUtils.join("/", stack);
		}
	}
}
