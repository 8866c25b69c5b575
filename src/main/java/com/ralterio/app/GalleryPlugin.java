/*
 * Exposes the device's photo and video library to the web layer through Capacitor plugin methods,
 * each of which resolves or rejects its PluginCall. access() turns the permission state into full,
 * limited, denied or ask, and list refuses to run unless the state is full or limited. Media ids
 * are a kind prefix plus a MediaStore row id: list builds them, and uriOf turns them back into
 * content URIs for open, thumb and remove. Reading and saving keep state between calls. open, read
 * and close share the opened map, keyed by id. saveBegin, saveChunk and saveEnd share the saving
 * map, keyed by a random token. Both maps are used only from tasks on one single-thread executor,
 * so calls against each map are handled in the order they were submitted.
 */
package com.ralterio.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GalleryPlugin — native access to the phone's photos and videos.
 *
 * Access state is reported explicitly:
 *   - full    → entire library
 *   - limited → only what the user picked (READ_MEDIA_VISUAL_USER_SELECTED, Android 14+)
 *   - denied  → permission refused
 *   - ask     → not decided yet
 *
 * STREAMING READ: open() keeps a FileChannel; read() returns one bounded
 * base64 chunk; close() drops it.
 *
 * Removal goes only through MediaStore.createTrashRequest(), an OS dialog the
 * user confirms. Saving writes new files into the gallery's "My Albums" folder.
 *
 * AWAKE: toggles the keep-screen-on window flag.
 */
@CapacitorPlugin(
        name = "Gallery",
        permissions = {
                @Permission(alias = "media13", strings = {
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                }),
                @Permission(alias = "media", strings = {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }),
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                })
        }
)
public class GalleryPlugin extends Plugin {

    // Checked directly in access() rather than through a Capacitor alias. On Android 14 and later,
    // a grant of this permission without the base alias means the user picked only some items.
    private static final String PARTIAL = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
    // MediaStore media_type codes, used both to build list's SQL selection and to tell videos from
    // images in each row.
    private static final int MEDIA_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
            MEDIA_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    // One worker thread runs list, open, read, close and the save steps, so the opened and saving
    // maps are touched only from it. Tasks run in submission order, so a read queued after its
    // open sees the handle that open stored.
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    // Open read handles keyed by media id. A second open for the same id first drops the earlier
    // handle, so each id has at most one handle.
    private final Map<String, Opened> opened = new HashMap<>();

    // Holds the three layered resources of one open file. drop() closes them channel first, then
    // stream, then descriptor.
    private static class Opened {
        ParcelFileDescriptor pfd;
        FileInputStream in;
        FileChannel channel;
    }

    // ---- permission plumbing ----

    private String alias() {
        // Android 13 (TIRAMISU) split storage reading into separate image and video permissions,
        // so the alias to check or request depends on the SDK level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media13" : "media";
    }

    // Raw permission check for permissions that are not declared as aliases, such as the
    // partial-access and media-location ones.
    private boolean has(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void load() {
        // Registers the launcher for the trash confirmation dialog, and it must exist before
        // remove() launches it. The callback takes and clears trashCall first, which lets a new
        // remove() through. It then resolves with the count stored when the request was made, or
        // rejects with declined on any other result code.
        trashLauncher = bridge.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    PluginCall call = trashCall;
                    trashCall = null;
                    if (call == null) return;
                    if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                        JSObject o = new JSObject();
                        o.put("removed", trashCount);
                        call.resolve(o);
                    } else {
                        call.reject("declined");
                    }
                });
    }

    // Order matters. A full grant wins even if partial access is also set, and limited is checked
    // before denied because a partial grant leaves the base alias ungranted. Example: on Android
    // 14 with only selected photos allowed, base is not GRANTED and has(PARTIAL) is true, giving
    // limited.
    private JSObject access() {
        PermissionState base = getPermissionState(alias());
        String state;
        if (base == PermissionState.GRANTED) {
            state = "full";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && has(PARTIAL)) {
            state = "limited";
        } else if (base == PermissionState.DENIED) {
            state = "denied";
        } else {
            state = "ask";
        }
        JSObject o = new JSObject();
        o.put("access", state);
        o.put("remove", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R); // per-item MediaStore trash
        o.put("ro", true);
        return o;
    }

    @PluginMethod
    public void status(PluginCall call) { call.resolve(access()); }

    @PluginMethod
    public void request(PluginCall call) {
        // Already fully granted, so the method answers at once without showing a dialog.
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            call.resolve(access());
            return;
        }
        // ACCESS_MEDIA_LOCATION applies only from Android 10 (Q), so it is requested alongside the
        // media alias only there. open() later checks it to get the original bytes.
        String[] aliases = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{ alias(), "location" }
                : new String[]{ alias() };
        // The result comes back through permissionDone, which reports the fresh access state
        // whatever the user chose.
        requestPermissionForAliases(aliases, call, "permissionDone");
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) { call.resolve(access()); }

    // ---- enumeration ----

    @PluginMethod
    public void list(PluginCall call) {
        // Paging inputs are clamped: offset is at least 0, and limit is between 1 and 5000 with
        // 2000 as the default. Example: limit 0 becomes 1, and limit 9000 becomes 5000.
        int offset = Math.max(0, call.getInt("offset", 0));
        int limit = Math.min(5000, Math.max(1, call.getInt("limit", 2000)));
        boolean wantVideo = Boolean.TRUE.equals(call.getBoolean("video", false));
        pool.execute(() -> {
            // Access is rechecked on the worker thread when the task runs, not when the call
            // arrives.
            String a = access().getString("access");
            if (!"full".equals(a) && !"limited".equals(a)) {
                call.reject("denied");
                return;
            }
            Uri col = MediaStore.Files.getContentUri("external");
            // The selection is built only from constant integers, with no caller input, so no
            // selection arguments are passed. Without video only images match.
            String sel = wantVideo
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MEDIA_IMAGE + "," + MEDIA_VIDEO + ")"
                    : MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MEDIA_IMAGE;
            // Newest-added rows come first. _ID breaks ties, so rows with the same DATE_ADDED keep
            // a stable order across pages.
            String sort = MediaStore.Files.FileColumns.DATE_ADDED + " DESC, "
                    + MediaStore.Files.FileColumns._ID + " DESC";
            try (Cursor c = getContext().getContentResolver().query(col, null, sel, null, sort)) {
                JSArray out = new JSArray();
                // total is the full match count, not the page size, so the caller can tell how
                // many rows remain past this page.
                int total = c == null ? 0 : c.getCount();
                // moveToPosition fails when offset is at or past the end, which yields an empty
                // items array alongside the real total.
                if (c != null && c.moveToPosition(offset)) {
                    // Column indices are looked up once per query. A missing column gives -1, and
                    // the uses below fall back to 0 or an empty string.
                    int iId = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    int iType = c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                    int iName = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    int iSize = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    int iDateT = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int iDateM = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                    int iDateA = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                    int iW = c.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
                    int iH = c.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
                    int iBucket = c.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                    int iRel = c.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH);
                    int iData = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    int n = 0;
                    do {
                        boolean isVideo = iType >= 0 && c.getInt(iType) == MEDIA_VIDEO;
                        // DATE_TAKEN is already in milliseconds, while DATE_MODIFIED and
                        // DATE_ADDED are in seconds, hence the multiplication by 1000 on those
                        // two.
                        long dateTaken = iDateT >= 0 ? c.getLong(iDateT) : 0L;
                        long dateMod = iDateM >= 0 ? c.getLong(iDateM) * 1000L : 0L;
                        long dateAdded = iDateA >= 0 ? c.getLong(iDateA) * 1000L : 0L;
                        // The relative path and the DATA path are joined and lowercased only so
                        // that the screenshot test below can match either one.
                        String path = ((iRel >= 0 && c.getString(iRel) != null ? c.getString(iRel) : "")
                                + " "
                                + (iData >= 0 && c.getString(iData) != null ? c.getString(iData) : ""))
                                .toLowerCase();
                        JSObject it = new JSObject();
                        // The kind prefix plus the row id forms the id that uriOf later splits. A
                        // video with _ID 42 becomes v:42, and an image becomes p:42.
                        it.put("id", (isVideo ? "v:" : "p:") + c.getLong(iId));
                        it.put("kind", isVideo ? "v" : "p");
                        it.put("name", iName >= 0 && c.getString(iName) != null ? c.getString(iName) : "");
                        it.put("size", iSize >= 0 ? c.getLong(iSize) : 0L);
                        // The timestamp is the first positive value among taken, modified and
                        // added. Example: DATE_TAKEN 0 and DATE_MODIFIED 5 seconds give 5000 ms.
                        it.put("t", dateTaken > 0 ? dateTaken : (dateMod > 0 ? dateMod : dateAdded));
                        it.put("w", iW >= 0 ? c.getInt(iW) : 0);
                        it.put("h", iH >= 0 ? c.getInt(iH) : 0);
                        // True when the word screenshot appears anywhere in the joined lowercase
                        // path.
                        it.put("shot", path.contains("screenshot"));
                        it.put("dir", iBucket >= 0 && c.getString(iBucket) != null ? c.getString(iBucket) : "");
                        out.put(it);
                        n++;
                    } while (n < limit && c.moveToNext());
                }
                JSObject res = new JSObject();
                res.put("items", out);
                res.put("total", total);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("list_failed", e);
            }
        });
    }

    // Reverses the id format from list: the first two characters are the prefix and the rest is
    // the numeric row id. Example: p:42 gives the images content URI with 42 appended. A
    // non-numeric remainder makes parseLong throw, and each caller catches that and rejects.
    private Uri uriOf(String id) {
        boolean isVideo = id.startsWith("v:");
        long rawId = Long.parseLong(id.substring(2));
        return ContentUris.withAppendedId(
                isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                rawId);
    }

    // ---- streaming read ----

    @PluginMethod
    public void open(PluginCall call) {
        String id = call.getString("id");
        // The shortest valid id is a prefix plus one digit, which is three characters.
        if (id == null || id.length() < 3) {
            call.reject("no_id");
            return;
        }
        pool.execute(() -> {
            try {
                // Any earlier handle for the same id is closed before reopening, so the map never
                // holds two handles for it.
                drop(id);
                ContentResolver cr = getContext().getContentResolver();
                Uri base = uriOf(id);
                // These defaults by kind stay in place if the row's name or MIME type is null.
                String name = "", mime = id.startsWith("v:") ? "video/mp4" : "image/jpeg";
                try (Cursor c = cr.query(base,
                        new String[]{ MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE },
                        null, null, null)) {
                    // No row means the item is gone or not visible, so the call rejects with gone
                    // before anything is opened.
                    if (c != null && c.moveToFirst()) {
                        if (c.getString(0) != null) name = c.getString(0);
                        if (c.getString(1) != null) mime = c.getString(1);
                    } else {
                        call.reject("gone");
                        return;
                    }
                }
                // Android 10+: with ACCESS_MEDIA_LOCATION, open the original bytes so
                // EXIF location is kept; fall back to the plain URI otherwise.
                Uri source = base;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && has(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
                    try {
                        source = MediaStore.setRequireOriginal(base);
                    } catch (Exception ignored) { }
                }
                Opened h = new Opened();
                try {
                    // Opening the original can still fail after the URI was built, so a failure
                    // retries with the plain URI. An exception from the retry goes to the outer
                    // catch.
                    h.pfd = cr.openFileDescriptor(source, "r");
                } catch (Exception e) {
                    h.pfd = cr.openFileDescriptor(base, "r");
                }
                if (h.pfd == null) {
                    call.reject("no_file");
                    return;
                }
                // The descriptor, stream and channel are all kept in the handle because closing
                // them is left to drop().
                h.in = new FileInputStream(h.pfd.getFileDescriptor());
                h.channel = h.in.getChannel();
                // The handle is stored only after every opening step succeeded.
                opened.put(id, h);
                JSObject res = new JSObject();
                res.put("name", name);
                // The size comes from the channel, so it counts the bytes of the source actually
                // opened.
                res.put("size", h.channel.size());
                res.put("type", mime);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("read_failed", e);
            }
        });
    }

    @PluginMethod
    public void read(PluginCall call) {
        String id = call.getString("id");
        // offset is read as a long from the raw data so that large videos can be addressed past
        // int range. A negative offset becomes 0.
        long offset = Math.max(0L, call.getData().optLong("offset", 0L));
        // length is clamped to between 1 byte and 4 MiB, with 1 MiB as the default, which bounds
        // the buffer allocated per call. Example: a length of 10 MiB reads at most 4 MiB.
        int len = Math.min(4 * 1024 * 1024, Math.max(1, call.getInt("length", 1024 * 1024)));
        pool.execute(() -> {
            Opened h = (id != null) ? opened.get(id) : null;
            if (h == null) {
                call.reject("not_open");
                return;
            }
            try {
                ByteBuffer buf = ByteBuffer.allocate(len);
                long pos = offset;
                // Positional reads do not move the channel position, so each read depends only on
                // its own offset. The loop is needed because one read may return fewer bytes than
                // requested.
                while (buf.hasRemaining()) {
                    int r = h.channel.read(buf, pos);
                    // End of file (-1) or a zero-byte read stops the loop. A short last chunk, or
                    // an empty string at or past the end, tells the caller the file is finished.
                    if (r <= 0) break;
                    pos += r;
                }
                // Only the bytes up to buf.position() are encoded, so a partial last chunk carries
                // no unused buffer space.
                JSObject res = new JSObject();
                // android.util.Base64 (not java.util.Base64 — that needs API 26).
                res.put("data", android.util.Base64.encodeToString(buf.array(), 0, buf.position(), android.util.Base64.NO_WRAP));
                call.resolve(res);
            } catch (Exception e) {
                call.reject("read_failed", e);
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        String id = call.getString("id");
        pool.execute(() -> {
            // close resolves even when nothing was open for the id, so a repeated close still
            // succeeds.
            if (id != null) drop(id);
            call.resolve();
        });
    }

    // A separate three-thread pool lets thumbnail decoding run in parallel instead of waiting
    // behind reads and saves on the single worker.
    private final ExecutorService thumbs = Executors.newFixedThreadPool(3);

    // Grid thumbnail. loadThumbnail on API 29+, the legacy MediaStore.{Images,Video}.Thumbnails
    // before that. Returned as a base64 JPEG; decoding runs off the main thread on this small pool.
    @PluginMethod
    public void thumb(PluginCall call) {
        String id = call.getString("id");
        // The thumbnail size is clamped to a square of 60 to 600 px, with 240 as the default.
        int size = Math.min(600, Math.max(60, call.getInt("size", 240)));
        if (id == null || id.length() < 3) {
            call.reject("no_id");
            return;
        }
        thumbs.execute(() -> {
            try {
                ContentResolver cr = getContext().getContentResolver();
                Bitmap bmp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bmp = cr.loadThumbnail(uriOf(id), new android.util.Size(size, size), null);
                } else {
                    // Before Android 10 the legacy thumbnails take the raw row id and MINI_KIND,
                    // and the requested size is not used.
                    long rawId = Long.parseLong(id.substring(2));
                    if (id.startsWith("v:")) {
                        bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, rawId,
                                MediaStore.Video.Thumbnails.MINI_KIND, null);
                    } else {
                        bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, rawId,
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                }
                if (bmp == null) {
                    call.reject("no_thumb");
                    return;
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // The thumbnail is re-encoded as JPEG at quality 75 whatever the source format.
                // The bitmap is recycled after compress because only the encoded bytes are needed.
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, bo);
                bmp.recycle();
                JSObject res = new JSObject();
                res.put("data", android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP));
                call.resolve(res);
            } catch (Exception e) {
                call.reject("no_thumb", e);
            }
        });
    }

    @PluginMethod
    public void awake(PluginCall call) {
        // Window flags are changed on the UI thread, and the call resolves there only after the
        // change.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    // ---- removal: trash request (never hard delete) ----

    private PluginCall trashCall;
    // Number of URIs sent in the pending trash request, reported as removed when the user
    // confirms.
    private int trashCount;
    private androidx.activity.result.ActivityResultLauncher<IntentSenderRequest> trashLauncher;

    @PluginMethod
    public void remove(PluginCall call) {
        // createTrashRequest exists only from Android 11 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject("unsupported");
            return;
        }
        // Only one confirmation dialog runs at a time. trashCall holds the pending call until the
        // launcher callback clears it.
        if (trashCall != null) {
            call.reject("busy");
            return;
        }
        try {
            JSArray ids = call.getArray("ids");
            List<Uri> uris = new ArrayList<>();
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i, "");
                    // Entries shorter than three characters are skipped rather than rejected. If
                    // none remain, the whole call is rejected.
                    if (id.length() >= 3) uris.add(uriOf(id));
                }
            }
            if (uris.isEmpty()) {
                call.reject("no_ids");
                return;
            }
            // The value true asks for the items to be trashed rather than restored. The system
            // shows the dialog in which the user confirms.
            PendingIntent pi = MediaStore.createTrashRequest(getContext().getContentResolver(), uris, true);
            // trashCall and trashCount are set before launch so that the result callback finds
            // them.
            trashCall = call;
            trashCount = uris.size();
            trashLauncher.launch(new IntentSenderRequest.Builder(pi.getIntentSender()).build());
        } catch (Exception e) {
            // Cleared so that a failed request does not leave remove() answering busy.
            trashCall = null;
            call.reject("remove_failed", e);
        }
    }

    // ---- save to device ----
    // Writes a new file into Pictures/My Albums or Movies/My Albums in chunks;
    // it stays pending until saveEnd publishes or deletes it.

    private static class Saving {
        /**
         * The pending MediaStore row and the open stream into it.
         */
        Uri uri;
        OutputStream out;
    }

    // Save sessions keyed by the random token handed to the caller.
    private final Map<String, Saving> saving = new HashMap<>();

    // Decide photo vs video from the MIME type, falling back to the filename extension.
    @PluginMethod
    public void saveBegin(PluginCall call) {
        // RELATIVE_PATH and IS_PENDING need Android 10 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("unsupported");
            return;
        }
        String name = call.getString("name", "photo.jpg");
        String mime = call.getString("type", "");
        pool.execute(() -> {
            try {
                String ln = name.toLowerCase();
                // Either the MIME type or the name can decide. Example: the name clip.MOV with an
                // empty type is lowercased to clip.mov and matches video.
                boolean vid = mime.startsWith("video/")
                        || ln.matches(".*\\.(mp4|mov|m4v|webm|3gp)$");
                // When both tests match, vid is checked first below, so the file goes to Movies as
                // a video.
                boolean pic = mime.startsWith("image/")
                        || ln.matches(".*\\.(jpe?g|png|heic|heif|gif|webp)$");
                // Refuse anything not recognised as a photo or video.
                if (!vid && !pic) {
                    call.reject("not_media");
                    return;
                }
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // An empty type leaves the MIME column unset.
                if (!mime.isEmpty()) v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (vid ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/My Albums");
                // IS_PENDING 1 marks the row as still being written until saveEnd sets it to 0 or
                // deletes the row.
                v.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri base = vid
                        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentResolver cr = getContext().getContentResolver();
                Uri uri = cr.insert(base, v);
                if (uri == null) {
                    call.reject("save_failed");
                    return;
                }
                Saving s = new Saving();
                s.uri = uri;
                // A stream that cannot be opened deletes the row just inserted, so the failed save
                // leaves no pending file behind.
                try { s.out = cr.openOutputStream(uri); }
                catch (Exception e) { cr.delete(uri, null, null); throw e; }
                String tok = UUID.randomUUID().toString();
                saving.put(tok, s);
                JSObject r = new JSObject();
                r.put("token", tok);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("save_failed", e);
            }
        });
    }

    @PluginMethod
    public void saveChunk(PluginCall call) {
        String tok = call.getString("token", "");
        String b64 = call.getString("data", "");
        pool.execute(() -> {
            Saving s = saving.get(tok);
            if (s == null || s.out == null) { call.reject("no_token"); return; }
            try {
                // Each chunk is decoded and appended in arrival order, so chunks must be sent in
                // sequence.
                s.out.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
                call.resolve();
            } catch (Exception e) {
                call.reject("save_failed", e);
            }
        });
    }

    @PluginMethod
    public void saveEnd(PluginCall call) {
        String tok = call.getString("token", "");
        boolean abort = Boolean.TRUE.equals(call.getBoolean("cancel", false));
        pool.execute(() -> {
            // The session is removed first, so the token is spent whether the end succeeds or
            // fails.
            Saving s = saving.remove(tok);
            if (s == null) { call.reject("no_token"); return; }
            ContentResolver cr = getContext().getContentResolver();
            try {
                if (s.out != null) s.out.close();
                if (abort) {
                    // Cancelled: remove the partial file.
                    cr.delete(s.uri, null, null);
                    call.resolve();
                } else {
                    ContentValues v = new ContentValues();
                    // Setting IS_PENDING to 0 publishes the finished file.
                    v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    cr.update(s.uri, v, null, null);
                    JSObject r = new JSObject();
                    r.put("saved", true);
                    call.resolve(r);
                }
            } catch (Exception e) {
                // Any failure, including a failing close, deletes the row so that no half-written
                // pending file remains.
                try { cr.delete(s.uri, null, null); } catch (Exception ignored) { }
                call.reject("save_failed", e);
            }
        });
    }

    // Removes the handle from the map and closes each resource in its own try, so one failing
    // close does not stop the others. An unknown id does nothing.
    private void drop(String id) {
        Opened h = opened.remove(id);
        if (h == null) return;
        try { if (h.channel != null) h.channel.close(); } catch (Exception ignored) { }
        try { if (h.in != null) h.in.close(); } catch (Exception ignored) { }
        try { if (h.pfd != null) h.pfd.close(); } catch (Exception ignored) { }
    }
}
