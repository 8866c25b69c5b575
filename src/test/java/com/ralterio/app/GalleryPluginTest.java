/*
 * Drives the Gallery plugin through Page against Robolectric's media store. Helpers insert images
 * and videos the way an app would, grant permissions on the shadow application, and answer the
 * permission and trash dialogs the plugin opens. Tests cover status, listing order and paging,
 * chunked reads, thumbnails, the keep-screen-on flag, removal and the save flow. A Gallery id is
 * the store row id prefixed with p: for an image or v: for a video; add, list results and
 * relativePath all use that form. Native graphics mode gives real Bitmap encoding and decoding,
 * which the thumbnail test needs to work on a real JPEG.
 */
package com.ralterio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPluginTest {
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String VIDEO = Manifest.permission.READ_MEDIA_VIDEO;
    private static final String PICKED = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
    private MainActivity activity;
    private Page page;
    private ContentResolver cr;

    @Before
    public void start() {
        Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity);
        cr = activity.getContentResolver();
    }

    private void grant(String... permissions) {
        // Granting on the shadow application changes what permission checks report, with no dialog
        // involved.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Puts an item into the media store as an app would, and returns its Gallery id. */
    private String add(boolean video, String name, long added, byte[] bytes) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.DATE_ADDED, added);
        // A pending row is written first and published by setting IS_PENDING back to 0 once its
        // bytes are in.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri u = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream o = cr.openOutputStream(u)) {
            o.write(bytes);
        }
        v.clear();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(u, v, null, null);
        // An image stored as row 12 gets the id p:12, and a video gets v: with its row id.
        return (video ? "v:" : "p:") + ContentUris.parseId(u);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeding by n makes the bytes repeatable for the same length.
        new Random(n).nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private List<String> ids(JSONObject listed) throws Exception {
        JSONArray items = listed.getJSONArray("items");
        String[] out = new String[items.length()];
        for (int i = 0; i < out.length; i++) out[i] = items.getJSONObject(i).getString("id");
        return Arrays.asList(out);
    }

    private String access() throws Exception {
        return page.ok("Gallery", "status", "{}").getString("access");
    }

    @Test
    public void statusReportsTheAccessState() throws Exception {
        JSONObject s = page.ok("Gallery", "status", "{}");
        // With nothing granted, access is ask; remove and ro are already true.
        assertEquals("ask", s.getString("access"));
        assertTrue(s.getBoolean("remove"));
        assertTrue(s.getBoolean("ro"));
        grant(PICKED);
        assertEquals("limited", access());
        grant(IMAGES, VIDEO);
        assertEquals("full", access());
    }

    /** Answers the permission dialog that request opened, as the system does; returns what was asked. */
    private List<String> answerPermissions(boolean granted) throws Exception {
        // Polls until the plugin's permission request shows up as an activity started for a
        // result, and the names asked come from its intent.
        ShadowActivity.IntentForResult asked = Page.until(() -> shadowOf(activity).getNextStartedActivityForResult());
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the shadow before the result is delivered makes the state the plugin reads
        // next match the results it is given.
        if (granted) grant(names);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return Arrays.asList(names);
    }

    @Test
    public void requestAsksForMediaAndLocationAndAnswersTheState() throws Exception {
        String c = page.send("Gallery", "request", "{}");
        // The first request is denied; it asks for images, video and ACCESS_MEDIA_LOCATION
        // together.
        assertTrue(answerPermissions(false).containsAll(
                Arrays.asList(IMAGES, VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION)));
        assertEquals("denied", page.await(c, 1).getJSONObject("data").getString("access"));

        c = page.send("Gallery", "request", "{}");
        answerPermissions(true);
        assertEquals("full", page.await(c, 1).getJSONObject("data").getString("access"));
        // Once granted, request answers at once.
        assertEquals("full", page.ok("Gallery", "request", "{}").getString("access"));
    }

    @Test
    public void listPagesNewestFirstWithTheRealTotal() throws Exception {
        String p1 = add(false, "a.jpg", 100, new byte[]{1});
        String v1 = add(true, "b.mp4", 200, new byte[]{2});
        String p2 = add(false, "c.jpg", 300, new byte[]{3});
        // p2 and p3 share a DATE_ADDED of 300, so their order comes from the row tie-break.
        String p3 = add(false, "d.jpg", 300, new byte[]{4, 5});
        // Before any grant, list is refused as denied.
        assertEquals("denied", page.rejected("Gallery", "list", "{}"));
        grant(IMAGES, VIDEO);

        // Without video: true, only images are listed.
        JSONObject photos = page.ok("Gallery", "list", "{}");
        // Equal DATE_ADDED falls back to the newer row first.
        assertEquals(Arrays.asList(p3, p2, p1), ids(photos));
        // total counts every matching row, not just the page returned.
        assertEquals(3, photos.getInt("total"));
        JSONObject first = photos.getJSONArray("items").getJSONObject(0);
        assertEquals("d.jpg", first.getString("name"));
        assertEquals(2, first.getLong("size"));
        // dir is the last folder of the item's path: Pictures here, and My Albums for an item
        // saved under Pictures/My Albums/.
        assertEquals("Pictures", first.getString("dir"));

        JSONObject all = page.ok("Gallery", "list", "{\"video\":true}");
        assertEquals(Arrays.asList(p3, p2, v1, p1), ids(all));
        assertEquals("v", all.getJSONArray("items").getJSONObject(2).getString("kind"));

        // Newest first, the four rows are p3, p2, v1, p1; offset 1 and limit 2 give p2 and v1,
        // while total stays 4.
        JSONObject paged = page.ok("Gallery", "list", "{\"video\":true,\"offset\":1,\"limit\":2}");
        assertEquals(Arrays.asList(p2, v1), ids(paged));
        assertEquals(4, paged.getInt("total"));
        // An offset past the end gives no items but still the real total, 3.
        JSONObject past = page.ok("Gallery", "list", "{\"offset\":9}");
        assertEquals(0, past.getJSONArray("items").length());
        assertEquals(3, past.getInt("total"));
        // A limit of 0 still returns one item, the newest.
        assertEquals(Arrays.asList(p3), ids(page.ok("Gallery", "list", "{\"limit\":0}")));
    }

    @Test
    public void openReadCloseStreamsTheFileInChunks() throws Exception {
        byte[] bytes = randomBytes(10000);
        String id = add(false, "big.jpg", 1, bytes);
        // Opening needs no granted permission in this test; the reply carries the item's name,
        // size and type.
        JSONObject opened = page.ok("Gallery", "open", "{\"id\":\"" + id + "\"}");
        assertEquals("big.jpg", opened.getString("name"));
        assertEquals(10000, opened.getLong("size"));
        assertEquals("image/jpeg", opened.getString("type"));

        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Offsets 0, 4096 and 8192: the last read asks for 4096 bytes but gets the remaining 1808,
        // so the three chunks join into the 10000 bytes.
        for (int off = 0; off < 10000; off += 4096) {
            String data = page.ok("Gallery", "read",
                    "{\"id\":\"" + id + "\",\"offset\":" + off + ",\"length\":4096}").getString("data");
            got.write(Base64.getDecoder().decode(data));
        }
        assertArrayEquals(bytes, got.toByteArray());
        // Reading at or past the end returns an empty string rather than an error.
        for (int off : new int[]{10000, 20000}) {
            assertEquals("", page.ok("Gallery", "read",
                    "{\"id\":\"" + id + "\",\"offset\":" + off + "}").getString("data"));
        }
        // A length below one reads one byte.
        assertEquals(b64(new byte[]{bytes[5]}), page.ok("Gallery", "read",
                "{\"id\":\"" + id + "\",\"offset\":5,\"length\":0}").getString("data"));

        page.ok("Gallery", "close", "{\"id\":\"" + id + "\"}");
        // After close, read refuses the id as not_open. open refuses a missing row as gone, and an
        // id with an empty number, or no id at all, as no_id.
        assertEquals("not_open", page.rejected("Gallery", "read", "{\"id\":\"" + id + "\"}"));
        assertEquals("gone", page.rejected("Gallery", "open", "{\"id\":\"p:999\"}"));
        assertEquals("no_id", page.rejected("Gallery", "open", "{\"id\":\"p:\"}"));
        assertEquals("no_id", page.rejected("Gallery", "open", "{}"));
    }

    @Test
    public void thumbIsAJpegOfTheImage() throws Exception {
        // A 400 by 200 red bitmap, encoded as JPEG at quality 90, so the store holds a real image
        // to scale.
        Bitmap bmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String id = add(false, "red.jpg", 1, jpeg.toByteArray());

        byte[] thumb = Base64.getDecoder().decode(
                page.ok("Gallery", "thumb", "{\"id\":\"" + id + "\",\"size\":100}").getString("data"));
        Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // FF D8 is the JPEG start-of-image marker, so the thumbnail is JPEG data.
        assertEquals(0xFF, thumb[0] & 0xFF);
        assertEquals(0xD8, thumb[1] & 0xFF);
        // For the 400-pixel-wide source, the test only bounds the width by the requested size of
        // 100.
        assertTrue(t.getWidth() <= 100 && t.getWidth() > 0);
        // An id with no colon and no number is refused as no_id.
        assertEquals("no_id", page.rejected("Gallery", "thumb", "{\"id\":\"p\"}"));
    }

    @Test
    public void awakeSetsAndClearsKeepScreenOn() throws Exception {
        // on: true sets FLAG_KEEP_SCREEN_ON on the activity's window, and on: false clears it.
        page.ok("Gallery", "awake", "{\"on\":true}");
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.ok("Gallery", "awake", "{\"on\":false}");
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Remembers the last trash request answered, so answerTrash waits for a new one instead of
     * answering the same one twice.
     */
    private ShadowActivity.IntentSenderRequest asked;

    /** Answers the system's trash confirmation that remove opened. */
    private void answerTrash(int result) throws Exception {
        ShadowActivity.IntentSenderRequest before = asked;
        asked = Page.until(() -> {
            ShadowActivity.IntentSenderRequest r = shadowOf(activity).getLastIntentSenderRequest();
            // The request counts as new only when it is a different object from the one answered
            // before.
            return r != before ? r : null;
        });
        int code = asked.requestCode;
        // Dispatching by the request code delivers the result to the launcher that opened the
        // dialog, as if the user had answered.
        activity.getActivityResultRegistry().dispatchResult(code, result, null);
    }

    @Test
    public void removeReportsTheAnswerOfTheTrashDialog() throws Exception {
        String ids = "{\"ids\":[\"" + add(false, "a.jpg", 1, new byte[]{1}) + "\",\""
                + add(true, "b.mp4", 2, new byte[]{2}) + "\"]}";
        String c = page.send("Gallery", "remove", ids);
        // While a trash dialog is open, a second remove is refused as busy.
        assertEquals("busy", page.rejected("Gallery", "remove", ids));
        answerTrash(Activity.RESULT_OK);
        // On RESULT_OK, removed is the number of ids asked, 2.
        assertEquals(2, page.await(c, 1).getJSONObject("data").getInt("removed"));

        c = page.send("Gallery", "remove", ids);
        answerTrash(Activity.RESULT_CANCELED);
        // RESULT_CANCELED rejects the pending call with the message declined.
        assertEquals("declined", page.await(c, 1).getJSONObject("error").getString("message"));

        assertEquals("no_ids", page.rejected("Gallery", "remove", "{\"ids\":[]}"));
        // An empty list and an id without a kind and number are both refused as no_ids.
        assertEquals("no_ids", page.rejected("Gallery", "remove", "{\"ids\":[\"p\"]}"));
    }

    private String relativePath(String id) {
        // The kind prefix picks the videos or images table, and substring(2) drops p: or v: to
        // leave the row id.
        Uri u = ContentUris.withAppendedId(id.startsWith("v:") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id.substring(2)));
        try (Cursor c = cr.query(u, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Saves bytes in two chunks and publishes them; returns the new item's Gallery id. */
    private String save(String name, String type, byte[] bytes) throws Exception {
        String token = page.ok("Gallery", "saveBegin",
                "{\"name\":\"" + name + "\",\"type\":\"" + type + "\"}").getString("token");
        // Integer division rounds the split down to a multiple of three, 1500 for 3000 bytes; each
        // chunk is sent as its own Base64 string.
        int half = bytes.length / 6 * 3;
        for (byte[] part : new byte[][]{Arrays.copyOf(bytes, half), Arrays.copyOfRange(bytes, half, bytes.length)}) {
            page.ok("Gallery", "saveChunk", "{\"token\":\"" + token + "\",\"data\":\"" + b64(part) + "\"}");
        }
        // Before saveEnd the item is still pending, so a list of photos and videos finds nothing.
        assertEquals(0, page.ok("Gallery", "list", "{\"video\":true}").getInt("total"));
        assertTrue(page.ok("Gallery", "saveEnd", "{\"token\":\"" + token + "\"}").getBoolean("saved"));
        // saveEnd consumes the token, so a second saveEnd with the same token is refused as
        // no_token.
        assertEquals("no_token", page.rejected("Gallery", "saveEnd", "{\"token\":\"" + token + "\"}"));
        JSONObject listed = page.ok("Gallery", "list", "{\"video\":true}");
        assertEquals(1, listed.getInt("total"));
        String id = listed.getJSONArray("items").getJSONObject(0).getString("id");
        page.ok("Gallery", "open", "{\"id\":\"" + id + "\"}");
        // A read with no offset or length returns all 3000 bytes in one call here.
        assertEquals(b64(bytes), page.ok("Gallery", "read", "{\"id\":\"" + id + "\"}").getString("data"));
        page.ok("Gallery", "close", "{\"id\":\"" + id + "\"}");
        return id;
    }

    @Test
    public void saveWritesAPendingItemAndPublishesItAtTheEnd() throws Exception {
        grant(IMAGES, VIDEO);
        String id = save("shot.jpg", "image/jpeg", randomBytes(3000));
        assertTrue(id.startsWith("p:"));
        // A saved image lands under Pictures/My Albums/.
        assertEquals("Pictures/My Albums/", relativePath(id));
        assertEquals("My Albums", page.ok("Gallery", "list", "{}")
                .getJSONArray("items").getJSONObject(0).getString("dir"));
    }

    @Test
    public void saveCancelDeletesTheItemAndUnknownTokensAreRefused() throws Exception {
        grant(IMAGES, VIDEO);
        String token = page.ok("Gallery", "saveBegin", "{\"name\":\"a.jpg\",\"type\":\"image/jpeg\"}")
                .getString("token");
        page.ok("Gallery", "saveChunk", "{\"token\":\"" + token + "\",\"data\":\"" + b64(new byte[]{1, 2, 3}) + "\"}");
        // cancel: true deletes the pending row, so the store holds no files at all afterwards.
        page.ok("Gallery", "saveEnd", "{\"token\":\"" + token + "\",\"cancel\":true}");
        try (Cursor c = cr.query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals("no_token", page.rejected("Gallery", "saveChunk", "{\"token\":\"nope\",\"data\":\"AQID\"}"));
        assertEquals("no_token", page.rejected("Gallery", "saveEnd", "{\"token\":\"nope\"}"));
    }

    @Test
    public void saveTellsPhotoFromVideoByTypeThenName() throws Exception {
        grant(IMAGES, VIDEO);
        // Each case is a name, a type and the expected folder. A video type or a video extension
        // in any letter case leads to Movies, even against an image type as for a.mp4; only b.PNG
        // with no type goes to Pictures.
        String[][] cases = {
                {"clip.MOV", "", "Movies/My Albums/"},
                {"x.bin", "video/mp4", "Movies/My Albums/"},
                {"a.mp4", "image/jpeg", "Movies/My Albums/"},
                {"b.PNG", "", "Pictures/My Albums/"},
        };
        for (String[] c : cases) {
            String token = page.ok("Gallery", "saveBegin",
                    "{\"name\":\"" + c[0] + "\",\"type\":\"" + c[1] + "\"}").getString("token");
            page.ok("Gallery", "saveEnd", "{\"token\":\"" + token + "\"}");
        }
        JSONArray items = page.ok("Gallery", "list", "{\"video\":true}").getJSONArray("items");
        assertEquals(cases.length, items.length());
        for (int i = 0; i < cases.length; i++) {
            // list is newest first, so the case saved first is last, and cases.length - 1 - i maps
            // each case back to its item.
            String id = items.getJSONObject(cases.length - 1 - i).getString("id");
            assertEquals(cases[i][2], relativePath(id));
        }
        // A name and type that are neither image nor video are refused as not_media.
        assertEquals("not_media", page.rejected("Gallery", "saveBegin", "{\"name\":\"notes.txt\",\"type\":\"text/plain\"}"));
    }
}
