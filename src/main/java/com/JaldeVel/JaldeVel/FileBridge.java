/*
 * Connects the transfer code to Android storage and system services through static methods that
 * exchange plain strings, mostly JSON, so a caller needs no Android types. The sending side
 * describes and lists picked files or folders through document providers and opens them with
 * openToRead. The receiving side creates a destination with newFileIn or newFile, writes to the
 * returned descriptor, then calls finished, or discard for a file that must not be kept. Every
 * method reads the shared context stored by begin, so begin must run first. The rest lists
 * received files, opens viewers, reads the Wi-Fi address, holds transfer locks and vibrates.
 */
package com.JaldeVel.JaldeVel;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts received files where they can be found, and opens the ones to send.
 *
 * From API 29 files land in Downloads/JaldeVel through the media store; before
 * that they go into an JaldeVel folder in the app's external files directory.
 */
public class FileBridge {

    private static final String LOG = "JaldeVel";

    /** The wake lock held during a transfer, kept so it can be released. */
    private static PowerManager.WakeLock awake;

    /** The Wi-Fi lock, which keeps the radio itself from going to sleep. */
    private static WifiManager.WifiLock radioAwake;

    /** The context used for every resolver and system service call. */
    private static Context where;

    /**
     * Stores the context that every other method reads through the shared field; calls made before
     * this run reach a null context, and most of them turn that into their failure result (empty
     * JSON, -1, false or "").
     */
    static void begin(Context context) {
        where = context;
    }

    /**
     * Everything known about a file or folder the user picked, in one call,
     * as json: uri, whether it is a folder, name, size and mime type.
     */
    public static String describe(String uri) {
        // On failure the object can already hold "uri" and "folder" when "error" is added, so
        // callers should check for "error" rather than for missing fields; "{}" comes back only if
        // even that put throws.
        JSONObject out = new JSONObject();

        try {
            Uri source = Uri.parse(uri);
            boolean folder = isTree(source);

            out.put("uri", uri);
            out.put("folder", folder);

            // A tree uri names a grant, not a document, so the root document uri is built from the
            // tree's document id before its display name can be queried.
            if (folder) {
                Uri root =
                        DocumentsContract.buildDocumentUriUsingTree(
                                source, DocumentsContract.getTreeDocumentId(source));

                out.put("name", nameOf(root, "folder"));
                // Folders report size 0 here; listFolder gives the real per-file sizes.
                out.put("size", 0);
                out.put("mime", DocumentsContract.Document.MIME_TYPE_DIR);
            } else {
                out.put("name", nameOf(source, "file"));
                out.put("size", sizeOf(source));
                out.put("mime", mimeOf(source));
            }
        } catch (Exception e) {
            try {
                out.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                return "{}";
            }
        }

        return out.toString();
    }

    /**
     * Walk a folder the user picked and list every file inside it, sizes and
     * all. Subfolders are descended into and not listed themselves.
     *
     * The paths start at the picked folder's name, so files with the same name
     * in different subfolders can be told apart.
     */
    public static String listFolder(String treeUri) {
        JSONArray out = new JSONArray();
        try {
            Uri tree = Uri.parse(treeUri);
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);

            String rootName = nameOf(root, "folder");

            // The stack makes the walk depth-first, and each entry pairs a document id with its
            // display path. For example a picked folder "Photos" holding "Trip/a.jpg" pushes {id,
            // "Photos/Trip"} and then lists the file with path "Photos/Trip/a.jpg".
            Deque<String[]> stack = new ArrayDeque<>();
            stack.push(new String[] {rootId, rootName});

            // Fetched once for the whole walk, because every folder on the stack is queried
            // through it.
            android.content.ContentResolver resolver = where.getContentResolver();

            while (!stack.isEmpty()) {
                String[] folder = stack.pop();
                String folderId = folder[0];
                String folderPath = folder[1];

                Uri children =
                        DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderId);

                String[] cols =
                        new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE
                        };

                try (Cursor c = resolver.query(children, cols, null, null, null)) {
                    // A provider that returns no cursor for one folder only skips that folder; the
                    // rest of the walk carries on.
                    if (c == null) {
                        continue;
                    }

                    while (c.moveToNext()) {
                        String id = c.getString(0);
                        String name = c.getString(1);
                        String mime = c.getString(2);
                        // A provider may leave the size column null, and such files are listed
                        // with size 0 rather than dropped.
                        long size = c.isNull(3) ? 0 : c.getLong(3);
                        String path = folderPath + "/" + name;

                        // Folders are pushed to be walked later and are never emitted as items, so
                        // the array holds only files.
                        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                            stack.push(new String[] {id, path});
                            continue;
                        }

                        JSONObject item = new JSONObject();
                        // Each uri is built from the granted tree, so openToRead can later open it
                        // under the same permission.
                        item.put(
                                "uri",
                                DocumentsContract.buildDocumentUriUsingTree(tree, id)
                                        .toString());
                        item.put("name", name);
                        item.put("path", path);
                        item.put("size", size);
                        item.put("mime", mime == null ? "application/octet-stream" : mime);
                        out.put(item);
                    }
                }
            }

            return out.toString();
        } catch (Exception e) {
            // Any exception during the walk discards everything collected so far and yields an
            // empty array.
            return "[]";
        }
    }

    private static boolean isTree(Uri uri) {
        try {
            // Some uris make isTreeUri throw; the "/tree/" text check then stands in for it.
            return DocumentsContract.isTreeUri(uri);
        } catch (Exception ignored) {
            return String.valueOf(uri).contains("/tree/");
        }
    }

    /**
     * Looks up the display name under the documents column first and then under the openable
     * column, and falls back to the uri's last path segment, then to the given fallback.
     */
    private static String nameOf(Uri uri, String fallback) {
        try (Cursor c =
                where.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int column = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                if (column < 0) {
                    column = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                }
                if (column >= 0 && !c.isNull(column)) {
                    return c.getString(column);
                }
            }
        } catch (Exception ignored) {
            // A provider that cannot be queried still has a last path segment.
        }

        String segment = uri.getLastPathSegment();
        if (segment == null) {
            return fallback;
        }
        // The last segment of a document uri can itself contain slashes, so only the part after
        // the last one is kept; for a segment "primary:Download/notes.txt" this returns
        // "notes.txt".
        int slash = segment.lastIndexOf('/');
        return slash >= 0 ? segment.substring(slash + 1) : segment;
    }

    /**
     * Returns 0 whenever the size cannot be read: no cursor, no row, no size column, a null value
     * or a query that throws.
     */
    private static long sizeOf(Uri uri) {
        try (Cursor c =
                where.getContentResolver()
                        .query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return 0;
            }
            int column = c.getColumnIndex(OpenableColumns.SIZE);
            if (column < 0 || c.isNull(column)) {
                return 0;
            }
            return c.getLong(column);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String mimeOf(Uri uri) {
        // The provider's own type comes first; the extension of the uri text is only a guess used
        // when the provider gives none.
        String mime = where.getContentResolver().getType(uri);
        if (mime != null) {
            return mime;
        }
        String named =
                MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String guessed =
                named == null
                        ? null
                        : MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(named.toLowerCase());
        // An unknown extension falls back to the generic binary type, so "mime" in describe always
        // holds a non-null string.
        return guessed == null ? "application/octet-stream" : guessed;
    }

    /**
     * Open a file to read, and hand its raw descriptor over.
     *
     * -1 comes back when the file cannot be opened.
     */
    public static int openToRead(String uri) {
        try {
            android.os.ParcelFileDescriptor fd =
                    where.getContentResolver()
                            .openFileDescriptor(Uri.parse(uri), "r");
            // detachFd hands the raw descriptor to the caller, who then owns it and must close it;
            // the ParcelFileDescriptor object no longer closes it.
            return fd == null ? -1 : fd.detachFd();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Create a file inside a folder the user picked, and open it to write.
     *
     * Path separators in the name are replaced, so the file is created directly
     * in the picked folder. If the file cannot be created there, this falls back
     * to newFile() rather than losing the transfer.
     */
    public static String newFileIn(String treeUri, String name, String mime) {
        JSONObject out = new JSONObject();
        String safe =
                (name == null || name.isEmpty()) ? "JaldeVel file" : name;
        // Slashes and backslashes both become underscores, so "pics/cat.png" is created as
        // "pics_cat.png" directly in the picked folder.
        safe = safe.replace('/', '_').replace('\\', '_');
        if (mime == null || mime.isEmpty()) {
            // The type is guessed from the sanitized name when none is given, and createDocument
            // receives that type.
            mime = guessFrom(safe);
        }

        try {
            Uri tree = Uri.parse(treeUri);
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);

            Uri doc =
                    DocumentsContract.createDocument(
                            where.getContentResolver(), root, mime, safe);

            // The fallback passes the original name on; newFile sanitizes it again, so the result
            // is the same name in JaldeVel's own folder.
            if (doc == null) {
                // A folder we cannot write to. The user still gets the file.
                return newFile(name, mime);
            }

            android.os.ParcelFileDescriptor fd =
                    where.getContentResolver().openFileDescriptor(doc, "w");
            out.put("uri", doc.toString());
            // The uri is reported even when no descriptor could be opened, in which case "fd" is
            // -1 while the document already exists.
            out.put("fd", fd == null ? -1 : fd.detachFd());
            // Unlike newFile's fixed "Downloads/JaldeVel", "where" here is the picked folder's
            // display name.
            out.put("where", nameOf(root, "the chosen folder"));
        } catch (Exception e) {
            Log.w(LOG, "cannot write into " + treeUri, e);
            // Any failure, such as a revoked grant, is logged and the file goes to newFile's
            // location instead.
            return newFile(name, mime);
        }

        return out.toString();
    }

    /** The name of the receiving folder, for the screen to show. */
    public static String landingName(String treeUri) {
        try {
            Uri tree = Uri.parse(treeUri);
            Uri root =
                    DocumentsContract.buildDocumentUriUsingTree(
                            tree, DocumentsContract.getTreeDocumentId(tree));
            return nameOf(root, "folder");
        } catch (Exception e) {
            // An empty string signals that the grant could not be read at all; a readable tree
            // still yields at least the fallback "folder".
            return "";
        }
    }

    /**
     * The files directly inside the receiving folder, as json.
     *
     * Subfolders are left out, and every returned uri is built from the
     * granted tree.
     */
    public static String listLanding(String treeUri) {
        // Reads only one level of children, unlike the full walk in listFolder.
        JSONArray out = new JSONArray();
        try {
            Uri tree = Uri.parse(treeUri);
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            Uri children =
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId);

            String[] columns =
                    new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED
                    };

            try (Cursor c = where.getContentResolver().query(children, columns, null, null, null)) {
                // Testing the cursor inside the loop condition makes a null cursor yield an empty
                // array instead of throwing.
                while (c != null && c.moveToNext()) {
                    // A null type becomes "", so such an entry is kept as a file and its "mime" is
                    // the empty string.
                    String mime = c.isNull(3) ? "" : c.getString(3);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                        continue;
                    }

                    JSONObject file = new JSONObject();
                    file.put(
                            "uri",
                            DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
                                    .toString());
                    file.put("name", c.getString(1));
                    file.put("size", c.isNull(2) ? 0 : c.getLong(2));
                    file.put("mime", mime);
                    // The provider gives milliseconds; dividing by 1000 puts "when" in seconds,
                    // the same unit listDownloads uses on both branches.
                    file.put("when", c.isNull(4) ? 0 : c.getLong(4) / 1000);
                    out.put(file);
                }
            }
        } catch (Exception e) {
            Log.w(LOG, "cannot list " + treeUri, e);
            return "[]";
        }
        return out.toString();
    }

    /**
     * Open the receiving folder in whatever app the phone uses to show folders.
     * Returns false when nothing could be opened.
     */
    public static boolean openLanding(String treeUri) {
        try {
            Uri tree = Uri.parse(treeUri);
            Uri root =
                    DocumentsContract.buildDocumentUriUsingTree(
                            tree, DocumentsContract.getTreeDocumentId(tree));

            // Only read access to the granted folder is passed on.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(root, DocumentsContract.Document.MIME_TYPE_DIR);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Going through start means a missing viewer is logged and reported as false instead
            // of throwing.
            return start(intent);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create a file in JaldeVel's own folder and open it to write.
     *
     * From API 29 that is Downloads/JaldeVel in the media store, before that an
     * JaldeVel folder in the app's external files directory.
     */
    public static String newFile(String name, String mime) {
        JSONObject out = new JSONObject();

        // An empty or null name becomes "JaldeVel file", so the media store and the file system
        // always get a non-empty display name.
        String safe = (name == null || name.isEmpty()) ? "JaldeVel file" : name;
        // A name from another phone must not carry a path with it.
        safe = safe.replace('/', '_').replace('\\', '_');

        if (mime == null || mime.isEmpty()) {
            mime = guessFrom(safe);
        }

        try {
            // The media store branch returns from inside the if, so the file-system code below
            // runs only before API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Downloads/JaldeVel, in the media store.
                ContentValues row = new ContentValues();
                row.put(MediaStore.Downloads.DISPLAY_NAME, safe);
                row.put(MediaStore.Downloads.MIME_TYPE,
                        mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                row.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/JaldeVel");
                // Pending until finished() is called for it.
                row.put(MediaStore.Downloads.IS_PENDING, 1);

                Uri uri =
                        where.getContentResolver()
                                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row);

                // A failed insert gives a result with "fd" -1 and no "uri", so neither finished
                // nor discard has anything to act on.
                if (uri == null) {
                    out.put("fd", -1);
                } else {
                    android.os.ParcelFileDescriptor fd =
                            where.getContentResolver().openFileDescriptor(uri, "w");
                    out.put("uri", uri.toString());
                    out.put("fd", fd == null ? -1 : fd.detachFd());
                    out.put("where", "Downloads/JaldeVel");
                }
                return out.toString();
            }

            // Pre-Q: a file of our own, in the app's folder.
            File dir = new File(where.getExternalFilesDir(null), "JaldeVel");
            // A folder that neither exists nor can be created yields "fd" -1 without throwing.
            if (!dir.exists() && !dir.mkdirs()) {
                out.put("fd", -1);
                return out.toString();
            }

            // Truncate mode means a new file with the same name as an earlier one overwrites it.
            File file = new File(dir, safe);
            android.os.ParcelFileDescriptor fd =
                    android.os.ParcelFileDescriptor.open(
                            file,
                            android.os.ParcelFileDescriptor.MODE_WRITE_ONLY
                                    | android.os.ParcelFileDescriptor.MODE_CREATE
                                    | android.os.ParcelFileDescriptor.MODE_TRUNCATE);

            // This branch returns a file uri and the directory's absolute path as "where".
            out.put("uri", Uri.fromFile(file).toString());
            out.put("fd", fd.detachFd());
            out.put("where", file.getParent());
        } catch (Exception e) {
            try {
                // Errors always come back with "fd" -1 next to the message, so a caller can test
                // "fd" alone.
                out.put("fd", -1);
                out.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // Written as a literal because the JSON object itself failed to take the values.
                return "{\"fd\": -1}";
            }
        }

        return out.toString();
    }

    /**
     * Uses the text after the last dot, lowercased: "Photo.JPG" looks up "jpg", while "README" (no
     * dot) and "archive." (dot at the end) get the generic binary type.
     */
    private static String guessFrom(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "application/octet-stream";
        }
        String guessed = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return guessed == null ? "application/octet-stream" : guessed;
    }

    /**
     * Open a received file in whatever app handles that sort of file, with
     * read access granted to it.
     */
    public static boolean openFile(String uri, String mime) {
        try {
            Uri file = Uri.parse(uri);
            // Another app may not be handed a file uri, so the file provider hands it over.
            if ("file".equals(file.getScheme())) {
                file = FileProvider.getUriForFile(
                        where, where.getPackageName() + ".files", new File(file.getPath()));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    file,
                    mime == null || mime.isEmpty() ? "*/*" : mime);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            where.startActivity(intent);
            // Calls startActivity directly rather than through start, so a failure here is
            // reported as false without being logged.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Open somewhere the received files can be seen, and say where it was.
     *
     * Unless only the picker is wanted, this tries Samsung's My Files, then the
     * Download/JaldeVel and Download folders as documents, then the downloads
     * screen. The folder picker is the last resort; "" comes back when nothing
     * opened.
     */
    public static String openDownloads(boolean pickerOnly) {
        Log.i(LOG, "openDownloads, pickerOnly=" + pickerOnly);
        // Passing true skips straight to the folder picker below.
        if (!pickerOnly) {
            Intent launch = new Intent("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
            launch.putExtra("samsung.myfiles.intent.extra.START_PATH",
                    "/storage/emulated/0/Download/JaldeVel");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A vendor file-manager launch action with a start path is tried first; on devices
            // with nothing to handle it, start returns false and the next option runs.
            if (start(launch)) {
                return "My Files, at Download/JaldeVel";
            }

            // Most file managers will open a folder handed to them as a document.
            for (String doc : new String[] {"primary:Download/JaldeVel", "primary:Download"}) {
                // The JaldeVel subfolder is tried before the plain Download folder, and the first
                // that opens wins.
                Uri folder =
                        DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents", doc);
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (start(open)) {
                    // Returns the part after the colon, so "primary:Download/JaldeVel" is reported
                    // as "Download/JaldeVel".
                    return doc.substring(doc.indexOf(':') + 1);
                }
            }

            // The system downloads screen is the last option before the picker.
            Intent done = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            done.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (start(done)) {
                return "the downloads screen";
            }
        }

        // The picker starts at Download/JaldeVel where the platform allows it.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The starting-location extra exists only from API 26; older pickers open wherever they
        // default to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pick.putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", "primary:Download/JaldeVel"));
        }
        pick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each string returned by this method is a place description for the screen; "" means
        // every attempt failed.
        return start(pick) ? "the file picker" : "";
    }

    /**
     * Funnels activity launches through one place that logs the outcome and turns a missing
     * handler or a refusal into false.
     */
    private static boolean start(Intent intent) {
        try {
            where.startActivity(intent);
            Log.i(LOG, "started " + intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(LOG, "nothing handles " + intent);
            return false;
        } catch (Exception e) {
            // Catches other failures, such as a permission refusal from the target, separately so
            // they are logged with their exception.
            Log.w(LOG, "refused " + intent, e);
            return false;
        }
    }

    /** Everything JaldeVel has put into its folder, newest first, as json. */
    public static String listDownloads() {
        JSONArray out = new JSONArray();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // DATE_ADDED is in seconds in the media store, so "when" needs no conversion on
                // this branch.
                String[] columns = {
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.SIZE,
                    MediaStore.Downloads.MIME_TYPE,
                    MediaStore.Downloads.DATE_ADDED
                };

                // Only the folder JaldeVel puts things into.
                try (Cursor c =
                        where.getContentResolver()
                                .query(
                                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                        columns,
                                        MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                                        new String[] {"%Download/JaldeVel%"},
                                        MediaStore.Downloads.DATE_ADDED + " DESC")) {
                    while (c != null && c.moveToNext()) {
                        JSONObject file = new JSONObject();
                        // Rows are addressed by appending the numeric id to the downloads
                        // collection uri, the form finished and discard can take.
                        file.put(
                                "uri",
                                Uri.withAppendedPath(
                                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                                String.valueOf(c.getLong(0)))
                                        .toString());
                        file.put("name", c.getString(1));
                        file.put("size", c.isNull(2) ? 0 : c.getLong(2));
                        // A null type becomes "" here, while the file branch below always guesses
                        // one from the name.
                        file.put("mime", c.isNull(3) ? "" : c.getString(3));
                        file.put("when", c.isNull(4) ? 0 : c.getLong(4));
                        out.put(file);
                    }
                }
            } else {
                File dir = new File(where.getExternalFilesDir(null), "JaldeVel");
                // listFiles returns null when the folder does not exist yet, which leaves the
                // array empty.
                File[] files = dir.listFiles();
                if (files != null) {
                    java.util.Arrays.sort(
                            files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                    for (File file : files) {
                        JSONObject row = new JSONObject();
                        row.put("uri", Uri.fromFile(file).toString());
                        row.put("name", file.getName());
                        row.put("size", file.length());
                        row.put("mime", guessFrom(file.getName()));
                        // Milliseconds divided by 1000, so "when" is in seconds on both branches.
                        row.put("when", file.lastModified() / 1000);
                        out.put(row);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure gives an empty array rather than a partial list.
            return "[]";
        }

        return out.toString();
    }

    /** Clear the pending flag on a received file, so other apps can see it. */
    public static void finished(String uri) {
        // Before API 29 nothing is ever marked pending, and file uris are passed through
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || uri == null) {
            return;
        }
        try {
            ContentValues update = new ContentValues();
            // Setting the flag to 0 makes the row visible to other apps; errors are swallowed, so
            // a failed update leaves the file hidden without telling the caller.
            update.put(MediaStore.Downloads.IS_PENDING, 0);
            where.getContentResolver().update(Uri.parse(uri), update, null, null);
        } catch (Exception ignored) {
        }
    }

    /** Delete a file that must not be kept. */
    public static void discard(String uri) {
        // Failures, including a null or unparsable uri, are swallowed, so the call never throws.
        try {
            Uri doomed = Uri.parse(uri);
            // Before API 29 newFile gives a file uri, which the content resolver cannot delete.
            if ("file".equals(doomed.getScheme())) {
                new File(doomed.getPath()).delete();
            } else {
                where.getContentResolver().delete(doomed, null, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The phone's IPv4 address on Wi-Fi, read fresh every time it is asked for,
     * or "" when the active network is not Wi-Fi.
     */
    public static String wifiAddress() {
        // Returns "" at the first missing piece: no service, no active network, no capabilities, a
        // transport other than Wi-Fi, or no link properties.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) where.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "";
            }

            android.net.Network net = cm.getActiveNetwork();
            if (net == null) {
                return "";
            }

            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // Only the active network is checked, so a phone using mobile data while also joined
            // to Wi-Fi gets "".
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "";
            }

            LinkProperties link = cm.getLinkProperties(net);
            if (link == null) {
                return "";
            }

            // The first non-loopback IPv4 address wins; IPv6 addresses on the same link are
            // skipped.
            for (LinkAddress address : link.getLinkAddresses()) {
                if (address.getAddress() instanceof java.net.Inet4Address
                        && !address.getAddress().isLoopbackAddress()) {
                    return address.getAddress().getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached when the link has no usable IPv4 address or a call above throws.
        return "";
    }

    /**
     * Hold the phone awake for a transfer, or let go of it again.
     *
     * Two locks: the wake lock keeps the processor running, and the Wi-Fi lock
     * keeps the radio from going to sleep while the screen is off. Nothing here
     * touches the screen.
     */
    public static synchronized void stayAwake(boolean on) {
        // Synchronized because both locks live in shared static fields, so concurrent on and off
        // calls cannot create or release them out of order.
        try {
            if (on) {
                // Each lock is created once and reused for later transfers.
                if (awake == null) {
                    awake =
                            ((PowerManager)
                                            where.getSystemService(Context.POWER_SERVICE))
                                    .newWakeLock(
                                            PowerManager.PARTIAL_WAKE_LOCK, "JaldeVel:transfer");
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired, so a single stayAwake(false) always lets go.
                    awake.setReferenceCounted(false);
                }
                if (radioAwake == null) {
                    // The Wi-Fi service is fetched from the application context rather than the
                    // stored one.
                    radioAwake =
                            ((WifiManager)
                                            where.getApplicationContext()
                                                    .getSystemService(Context.WIFI_SERVICE))
                                    // From API 29 the low latency mode is available.
                                    .createWifiLock(
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                            "JaldeVel:transfer");
                    radioAwake.setReferenceCounted(false);
                }
                // A timeout, so a wake lock that is never released ends by itself.
                if (!awake.isHeld()) {
                    // 10 * 60 * 1000 = 600000 ms, ten minutes; because a held lock is not acquired
                    // again, a second stayAwake(true) does not restart that timer.
                    awake.acquire(10 * 60 * 1000L);
                }
                if (!radioAwake.isHeld()) {
                    // The Wi-Fi lock has no timeout and stays held until stayAwake(false).
                    radioAwake.acquire();
                }
                Log.i(LOG, "awake for a transfer");
            } else {
                // The null checks let stayAwake(false) run before any stayAwake(true), and isHeld
                // skips a wake lock that already timed out.
                if (awake != null && awake.isHeld()) {
                    awake.release();
                }
                if (radioAwake != null && radioAwake.isHeld()) {
                    radioAwake.release();
                }
                Log.i(LOG, "let go of the locks");
            }
        } catch (Exception e) {
            Log.w(LOG, "could not change the locks", e);
        }
    }

    /** A vibration of the given length in milliseconds. */
    public static void buzz(int ms) {
        // Silently does nothing on a phone without a vibrator or when the service is unavailable.
        try {
            Vibrator vibrator =
                    (Vibrator) where.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a one-shot effect at the default amplitude is used; older versions
                // take the plain duration, with the int widened to milliseconds.
                vibrator.vibrate(VibrationEffect.createOneShot(
                        ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(ms);
            }
        } catch (Exception ignored) {
        }
    }
}
