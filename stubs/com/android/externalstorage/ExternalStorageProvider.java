/*
 * Stand-in for the system's external storage documents provider (a part of Android that is not
 * rebuilt here): a small DocumentsProvider over the external storage folder, so that runs and
 * tests can grant and use a document tree Uri ("primary:DCIM/Camera") and its files land in that
 * folder.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String ROOT_ID = "primary";

    private static final String[] DEFAULT_ROOT_PROJECTION = { Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID };

    private static final String[] DEFAULT_DOCUMENT_PROJECTION = { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    @Override
    public boolean onCreate() {
        return true;
    }

    private File getRootFolder() {
        return Environment.getExternalStorageDirectory();
    }

    private File getFile(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT_ID + ":")) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        String path = documentId.substring(ROOT_ID.length() + 1);
        File file = path.isEmpty() ? getRootFolder() : new File(getRootFolder(), path);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId);
        }
        return file;
    }

    private String getDocumentId(File file) {
        String root = getRootFolder().getAbsolutePath();
        String path = file.getAbsolutePath();
        String relative = path.equals(root) ? "" : path.substring(root.length() + 1);
        return ROOT_ID + ":" + relative;
    }

    private void addRow(MatrixCursor cursor, File file) {
        int flags = 0;
        if (file.canWrite()) {
            flags |= Document.FLAG_SUPPORTS_DELETE;
            flags |= file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every file is typed image/jpeg whatever its name, whereas the system provider takes the
        // type from the file extension.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg");
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Only the primary storage root is listed here, where the system provider lists a root for
        // each mounted volume.
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_TITLE, "Internal storage");
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":");
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        addRow(cursor, getFile(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        File[] files = getFile(parentDocumentId).listFiles();
        if (files != null) {
            for (File file : files) {
                addRow(cursor, file);
            }
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(getFile(parentDocumentId), displayName);
        try {
            // A name that is already taken makes creation fail here, whereas the system provider
            // picks a unique name, such as the name with a number added.
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) {
                throw new FileNotFoundException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot create " + file + ": " + e.getMessage());
        }
        return getDocumentId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // A directory that still holds files cannot be deleted here, whereas the system provider
        // deletes its contents first.
        if (!getFile(documentId).delete()) {
            throw new FileNotFoundException("Cannot delete " + documentId);
        }
    }
}
