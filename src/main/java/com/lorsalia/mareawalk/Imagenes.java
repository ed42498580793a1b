/*
 * Exposes one JPEG from the app's cache directory through a content URI so other apps can read a
 * shared image. Every URI maps to that same file. MainActivity writes the file and then hands the
 * URI to a share chooser.
 */
package com.lorsalia.mareawalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Entregar por content:// la imagen compartida que vive en la caché
 *  privada. */
public class Imagenes extends ContentProvider {

    static final String ARCHIVO = "mareawalk.jpg";
    static final Uri URI = Uri.parse("content://com.lorsalia.mareawalk.imagenes/" + ARCHIVO);

    private File archivo() { return new File(getContext().getCacheDir(), ARCHIVO); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // The file is opened read-only whatever mode is asked for; a missing file surfaces as
        // FileNotFoundException.
        return ParcelFileDescriptor.open(archivo(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String sel, String[] args, String orden) {
        // A null projection means the name and size columns. Any other requested column is left
        // null in the single row.
        if (cols == null) cols = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(cols);
        Object[] fila = new Object[cols.length];
        // File.length gives 0 when the file does not exist yet, so the row is still returned.
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) fila[i] = ARCHIVO;
            else if (OpenableColumns.SIZE.equals(cols[i])) fila[i] = archivo().length();
        }
        c.addRow(fila);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
