/*
 * Stand-in for the support library's DocumentFile (not served on the registries reached here):
 * a document of a granted document tree, read and changed through DocumentsContract and the
 * ContentResolver.
 */
package android.support.v4.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

public class DocumentFile {

    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public boolean exists() {
        return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    /**
     * The support library also requires a read URI permission for the calling app; this stub only
     * requires that a MIME type is found.
     */
    public boolean canRead() {
        return queryString(DocumentsContract.Document.COLUMN_MIME_TYPE) != null;
    }

    /**
     * The support library first checks the write URI permission and also counts
     * FLAG_SUPPORTS_DELETE as writable; this stub does neither.
     */
    public boolean canWrite() {
        String mimeType = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
        String flags = queryString(DocumentsContract.Document.COLUMN_FLAGS);
        if (mimeType == null || flags == null) {
            return false;
        }
        int flag = Integer.parseInt(flags);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            return (flag & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        }
        return (flag & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created != null ? new DocumentFile(context, created) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    public DocumentFile[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<DocumentFile> files = new ArrayList<DocumentFile>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(children, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null);
            while (cursor != null && cursor.moveToNext()) {
                files.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return files.toArray(new DocumentFile[files.size()]);
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile file : listFiles()) {
            if (displayName.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }

    private String queryString(String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
