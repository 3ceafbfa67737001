package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. A document is a file
 * under the shared storage folder, with the ID "primary:" + its path below that folder. It answers
 * only what DocumentFile and DocumentsContract ask on the app's SAF path: query a document and its
 * children, open, create, rename, delete and is-child. Register it as Android would (exported,
 * granting URI permissions, guarded by MANAGE_DOCUMENTS); the app's manifest does not declare it.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File base() throws FileNotFoundException {
        try {
            return Environment.getExternalStorageDirectory().getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT)) throw new FileNotFoundException("No root for " + documentId);
        try {
            File base = base();
            File file = new File(base, documentId.substring(ROOT.length())).getCanonicalFile();
            if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new FileNotFoundException("Outside the root: " + documentId);
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static String documentId(File file) throws FileNotFoundException {
        String path = file.getPath().substring(base().getPath().length());
        return ROOT + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static void addRow(MatrixCursor cursor, File file) throws FileNotFoundException {
        if (!file.exists()) throw new FileNotFoundException("Missing " + file);
        boolean directory = file.isDirectory();
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, directory ? 0 : file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                        | (directory ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Returns an empty cursor with no roots, unlike Android's external-storage provider, which
        // lists its primary shared-storage root.
        return new MatrixCursor(projection != null ? projection : new String[0]);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException("Not a folder: " + parentDocumentId);
        for (File child : children) addRow(cursor, child);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // An existing name makes this throw, whereas Android's external-storage provider adds a
        // numbered suffix to make the name unique.
        File file = new File(file(parentDocumentId), displayName);
        boolean created;
        try {
            created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (!created) throw new IllegalStateException("Could not create " + file);
        return documentId(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File from = file(documentId);
        File to = new File(from.getParentFile(), displayName);
        if (!from.renameTo(to)) throw new IllegalStateException("Could not rename " + from);
        return documentId(to);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new IllegalStateException("Could not delete " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = file(parentDocumentId).getPath();
            String child = file(documentId).getPath();
            return child.equals(parent) || child.startsWith(parent + "/");
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
