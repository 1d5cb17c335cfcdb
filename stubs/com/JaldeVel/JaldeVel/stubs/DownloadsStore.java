/*
 * Stand-in for the phone's media store, which Robolectric lacks: its Downloads collection, kept
 * in an SQLite table whose rows are real files of one folder of this machine (the phone's
 * Download/JaldeVel), so that FileBridge.newFile, finished, discard and listDownloads work on
 * real files. Rows that are still pending are hidden from queries, as on a phone.
 */
package com.JaldeVel.JaldeVel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Downloads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/** The Downloads collection of the media store, over one folder. */
public class DownloadsStore extends ContentProvider {

    private static File folder;
    private SQLiteDatabase rows;

    /** Serves the folder as the media store's Downloads to the app's content resolver. */
    public static void register(File received) {
        folder = received.getAbsoluteFile();
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(DownloadsStore.class).create(info);
    }

    @Override
    public boolean onCreate() {
        rows = SQLiteDatabase.create(null);
        rows.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " date_added INTEGER, _size INTEGER, _data TEXT)");
        File[] there = folder.listFiles(File::isFile);
        if (there != null) {
            for (File file : there) {
                ContentValues row = new ContentValues();
                row.put(Downloads.DISPLAY_NAME, file.getName());
                row.put(Downloads.MIME_TYPE, FolderDocuments.mimeOf(file));
                row.put(Downloads.RELATIVE_PATH, "Download/JaldeVel");
                row.put(Downloads.DATE_ADDED, file.lastModified() / 1000);
                row.put(Downloads.SIZE, file.length());
                row.put(Downloads.DATA, file.getPath());
                rows.insert("downloads", null, row);
            }
        }
        return true;
    }

    private static String[] idOf(Uri uri) {
        return new String[] {String.valueOf(ContentUris.parseId(uri))};
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        try (Cursor c = rows.query("downloads", new String[] {Downloads.DATA}, "_id = ?",
                idOf(uri), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(c.getString(0));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            return rows.query("downloads", projection, "_id = ?", idOf(uri), null, null, null);
        }
        String shown = "is_pending = 0" + (selection == null ? "" : " AND (" + selection + ")");
        return rows.query("downloads", projection, shown, args, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(Downloads.DISPLAY_NAME);
        File file = new File(folder, name);
        for (int n = 1; file.exists(); n++) {
            int dot = name.lastIndexOf('.');
            file = new File(folder, dot > 0
                    ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot)
                    : name + " (" + n + ")");
        }
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(Downloads.DISPLAY_NAME, file.getName());
        row.put(Downloads.DATE_ADDED, System.currentTimeMillis() / 1000);
        row.put(Downloads.SIZE, 0);
        row.put(Downloads.DATA, file.getPath());
        return ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI,
                rows.insert("downloads", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = new ContentValues(values);
        try {
            row.put(Downloads.SIZE, fileOf(uri).length());
        } catch (FileNotFoundException e) {
            return 0;
        }
        return rows.update("downloads", row, "_id = ?", idOf(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            fileOf(uri).delete();
        } catch (FileNotFoundException e) {
            return 0;
        }
        return rows.delete("downloads", "_id = ?", idOf(uri));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = rows.query("downloads", new String[] {Downloads.MIME_TYPE}, "_id = ?",
                idOf(uri), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
