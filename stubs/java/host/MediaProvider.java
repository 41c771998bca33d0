/*
 * Stand-in for the phone's media provider (authority "media", the MediaStore tables), which the
 * Robolectric host lacks. It keeps one SQLite table of files, fills it when created by scanning the
 * external storage folder, as the phone's media scanner does (every file gets a row, as in the
 * phone's files table: media_type 1 for images, 3 for videos, 0 for the rest), and serves it at
 * content://media/external/file, .../images/media and .../video/media (and /<id> of each). It is
 * registered by the start command and the tests, not by the app's manifest:
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {

    private static final int FILES = 1, FILES_ID = 2, IMAGES = 3, IMAGES_ID = 4, VIDEO = 5, VIDEO_ID = 6;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("media", "external/file", FILES);
        URIS.addURI("media", "external/file/#", FILES_ID);
        URIS.addURI("media", "external/images/media", IMAGES);
        URIS.addURI("media", "external/images/media/#", IMAGES_ID);
        URIS.addURI("media", "external/video/media", VIDEO);
        URIS.addURI("media", "external/video/media/#", VIDEO_ID);
    }

    // media_type values (MediaStore.Files.FileColumns): 0 for a file that is no image or video
    private static final int TYPE_NONE = 0, TYPE_IMAGE = 1, TYPE_VIDEO = 3;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // In memory: the index lives as long as this provider, like the phone's until a rescan.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, media_type INTEGER, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, mime_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        scan(helper.getWritableDatabase(), Environment.getExternalStorageDirectory());
        return true;
    }

    /** Adds every file under dir, as the phone's scanner does at boot. */
    private void scan(SQLiteDatabase db, File dir) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                scan(db, child);
            else if (child.isFile())
                db.insert("files", null, newRow(child.getAbsolutePath(), typeOf(child.getName())));
        }
    }

    /** The row for a newly indexed path: what the path and the file say, plus the kind and dates. */
    private static ContentValues newRow(String path, int mediaType) {
        File file = new File(path);
        ContentValues row = describe(path);
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("datetaken", file.exists() ? file.lastModified() : System.currentTimeMillis());
        row.put("media_type", mediaType);
        return row;
    }

    /** The columns that follow from _data: name, folder, mime type, size and modification time. */
    private static ContentValues describe(String path) {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        String parentPath = parent == null ? "/" : parent.getPath();
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", file.getName());
        row.put("_size", file.length());
        row.put("date_modified", (file.exists() ? file.lastModified() : System.currentTimeMillis()) / 1000);
        row.put("bucket_id", parentPath.toLowerCase().hashCode());
        row.put("bucket_display_name", parent == null ? "" : parent.getName());
        row.put("mime_type", mimeOf(file.getName()));
        return row;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static String mimeOf(String name) {
        switch (extensionOf(name)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "avi": return "video/avi";
            default: return null;
        }
    }

    private static int typeOf(String name) {
        String mime = mimeOf(name);
        if (mime == null)
            return TYPE_NONE;
        return mime.startsWith("image/") ? TYPE_IMAGE : TYPE_VIDEO;
    }

    /** Whether the uri names one row (ends in /<id>) rather than a table. */
    private static boolean isItem(Uri uri) {
        int match = URIS.match(uri);
        return match == FILES_ID || match == IMAGES_ID || match == VIDEO_ID;
    }

    /** The rows a uri stands for, as a WHERE clause: its media type, and its id if it names one. */
    private static String rowsOf(Uri uri) {
        String where;
        switch (URIS.match(uri)) {
            case FILES: case FILES_ID: where = "1"; break;
            case IMAGES: case IMAGES_ID: where = "media_type = " + TYPE_IMAGE; break;
            case VIDEO: case VIDEO_ID: where = "media_type = " + TYPE_VIDEO; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (isItem(uri))
            where += " AND _id = " + ContentUris.parseId(uri);
        return where;
    }

    private static String and(String where, String selection) {
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        builder.appendWhere(rowsOf(uri));
        // The sort order goes in as ORDER BY text, so a "LIMIT n" at its end limits the rows.
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type;
        switch (URIS.match(uri)) {
            case FILES: type = -1; break;
            case IMAGES: type = TYPE_IMAGE; break;
            case VIDEO: type = TYPE_VIDEO; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String path = values.getAsString("_data");
        if (path == null)
            return null;
        ContentValues row = newRow(path, type == -1 ? typeOf(path) : type);
        row.putAll(values);
        // One row per file: a path indexed again replaces its old row.
        long id = helper.getWritableDatabase().insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues();
        String path = values.getAsString("_data");
        if (path != null)
            row.putAll(describe(path));
        row.putAll(values);
        // A row moved onto a path that has a row takes its place, as the file took the file's.
        return helper.getWritableDatabase().updateWithOnConflict("files", row, and(rowsOf(uri), selection),
                selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("files", and(rowsOf(uri), selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        if (!isItem(uri))
            return null;
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isItem(uri))
            throw new FileNotFoundException("Not a file: " + uri);
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!c.moveToFirst())
                throw new FileNotFoundException("No file for " + uri);
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }
}
