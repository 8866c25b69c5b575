/*
 * Stand-in for Android's system media provider (authority "media"), which Robolectric lacks.
 * The Files, Images and Video collections of the volumes "external" and "external_primary" stand
 * over one SQLite table; each item is a real file under the external storage folder. Pending items
 * are hidden from queries until they are published. A trash request, made through call() by
 * MediaStore.createTrashRequest, is answered with a PendingIntent for a confirmation screen; that
 * screen is the host's, and whoever drives the host (here the tests) answers it.
 */
package host;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    /** The action of the confirmation screen a trash request opens. */
    public static final String CONFIRM_TRASH = "host.action.CONFIRM_TRASH";
    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
            VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, media_type INTEGER, _size INTEGER DEFAULT 0, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                + " bucket_display_name TEXT, relative_path TEXT, _data TEXT,"
                + " is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** The media type of the collection a uri names: image, video, or 0 for Files. */
    private static int typeOf(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return "images".equals(kind) ? IMAGE : "video".equals(kind) ? VIDEO : 0;
    }

    /** The rows a uri and a selection name; their arguments are added to args in order. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder w = new StringBuilder("1");
        if (typeOf(uri) != 0) {
            w.append(" AND media_type = ?");
            args.add(String.valueOf(typeOf(uri)));
        }
        String last = uri.getLastPathSegment();
        if (last.matches("\\d+")) {
            w.append(" AND _id = ?");
            args.add(last);
        }
        if (selection != null) w.append(" AND (").append(selection).append(")");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return w.toString();
    }

    private Cursor rows(Uri uri, String[] columns, String selection, String[] selectionArgs,
                        String extra, String sortOrder) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, args) + extra;
        return db.query("files", columns, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return rows(uri, projection, selection, selectionArgs, " AND is_pending = 0", sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = typeOf(uri);
        String name = v.getAsString(MediaColumns.DISPLAY_NAME);
        if (!v.containsKey(MediaColumns.MIME_TYPE)) {
            v.put(MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        }
        if (type != 0) v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        String rel = v.getAsString(MediaColumns.RELATIVE_PATH);
        if (rel == null) rel = type == VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        if (!rel.endsWith("/")) rel += "/";
        v.put(MediaColumns.RELATIVE_PATH, rel);
        v.put(MediaColumns.BUCKET_DISPLAY_NAME, new File(rel).getName());
        long now = System.currentTimeMillis() / 1000;
        if (!v.containsKey(MediaColumns.DATE_ADDED)) v.put(MediaColumns.DATE_ADDED, now);
        v.put(MediaColumns.DATE_MODIFIED, now);
        long id = db.insert("files", null, v);
        File dir = new File(Environment.getExternalStorageDirectory(), rel);
        File f = new File(dir, name);
        if (f.exists()) f = new File(dir, id + "_" + name);
        try {
            dir.mkdirs();
            f.createNewFile();
        } catch (IOException e) {
            db.delete("files", "_id = ?", new String[]{String.valueOf(id)});
            return null;
        }
        ContentValues data = new ContentValues();
        data.put(MediaColumns.DATA, f.getPath());
        db.update("files", data, "_id = ?", new String[]{String.valueOf(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, args);
        int n = db.update("files", values, w, args.toArray(new String[0]));
        // The size is read off each file again, as the system's scan does.
        try (Cursor c = rows(uri, new String[]{"_id", "_data"}, selection, selectionArgs, "", null)) {
            while (c.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put(MediaColumns.SIZE, new File(c.getString(1)).length());
                db.update("files", size, "_id = ?", new String[]{c.getString(0)});
            }
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor c = rows(uri, new String[]{"_data"}, selection, selectionArgs, "", null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    /** One column of the item a uri names, pending or not; null for a collection or no item. */
    private String column(Uri uri, String column) {
        if (!uri.getLastPathSegment().matches("\\d+")) return null;
        try (Cursor c = rows(uri, new String[]{column}, null, null, "", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaColumns.DATA);
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_TRASH_REQUEST_CALL.equals(method)) return super.call(method, arg, extras);
        Intent confirm = new Intent(CONFIRM_TRASH).putExtras(extras);
        Bundle out = new Bundle();
        out.putParcelable(MediaStore.EXTRA_RESULT,
                PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }
}
