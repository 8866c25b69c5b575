/*
 * Runs the BgUpload plugin end to end against a local HTTP server. The page enqueues parts through
 * Page, and the test starts BgUploadService from the start intent the plugin recorded. The
 * service's worker threads then send each part to its URL. The server stores accepted bodies by
 * path and can answer with scripted codes. The tests then check events, status, the files under
 * bgupload and whether the service stopped itself. newProcess, which BgStoreTest also uses, nulls
 * BgStore's static jobs so the next use reloads its file, as after a restart.
 */
package com.ralterio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BgUploadTest {
    /** Bodies the server took, by path. */
    private final Map<String, byte[]> received = new ConcurrentHashMap<>();
    /** Codes the server answers a path with, one a request, then 200. */
    private final Map<String, Queue<Integer>> codes = new ConcurrentHashMap<>();
    /** The server answers once this is down. */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private HttpServer server;
    private Application app;
    private Page page;

    /** As in a new process: BgStore reads state.json again on its next use. */
    static void newProcess() throws Exception {
        // Reflection reaches the private static field; setting it to null drops only the cached
        // jobs and leaves the files on disk.
        Field jobs = BgStore.class.getDeclaredField("jobs");
        jobs.setAccessible(true);
        jobs.set(null, null);
    }

    @Before
    public void start() throws Exception {
        newProcess();
        // Port 0 lets the system pick a free port; part() reads the real address back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            // A path with no scripted codes polls a new empty queue and gets null, so it is
            // answered 200.
            Integer code = codes.getOrDefault(path, new ConcurrentLinkedQueue<>()).poll();
            // Only a 200 answer stores the body, so a path refused with 404 or 503 has no entry in
            // received until a later request succeeds.
            if (code == null) {
                code = 200;
                received.put(path, body);
            }
            try {
                // The body is read and stored before this wait, so a test holding the latch can
                // see the upload arrive while its answer is still pending.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        Host.install();
        // The Page wraps a fully set up MainActivity, so the plugins are registered on its bridge
        // before any call.
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String part(String name, byte[] data) throws Exception {
        // The URL path is /name, which is the key the server stores the body under, and the bytes
        // travel as Base64.
        return new JSONObject().put("name", name)
                .put("url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name)
                .put("data", Base64.getEncoder().encodeToString(data)).toString();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with the length makes bytes(n) repeatable, so a later bytes(6) equals the
        // bytes enqueued and can be compared with what arrived.
        new Random(n).nextBytes(b);
        return b;
    }

    /** Runs BgUploadService as Android would, from the start that was recorded. */
    private ServiceController<BgUploadService> runService() {
        // Robolectric only records startService, so this takes the recorded intent and runs create
        // and startCommand on a service built from it. Taking the intent consumes the entry, so
        // each recorded start can be run once.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service not started", started);
        return Robolectric.buildService(BgUploadService.class, started).create().startCommand(0, 1);
    }

    /** Waits until the service's worker threads have ended. */
    private static void workersEnd() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits only for the threads named bgupload that exist at this moment; a worker
            // started later is not joined.
            if (t.getName().equals("bgupload")) t.join();
        }
    }

    private JSONObject status() throws Exception {
        return page.ok("BgUpload", "status", "{}");
    }

    private String listen(String event) throws Exception {
        return page.send("BgUpload", "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    @Test
    public void enqueueStoresThePartsAndTheServicePutsEach() throws Exception {
        String progress = listen("progress");
        String done = listen("done");
        // 200000 + 10 is the 200010 bytes expected in status, the first progress event and the
        // finished job.
        byte[] a = bytes(200000), b = bytes(10);
        assertTrue(page.ok("BgUpload", "enqueue", "{\"id\":7,\"parts\":[" + part("a", a) + ","
                + part("b", b) + "]}").getBoolean("queued"));
        File job = new File(app.getFilesDir(), "bgupload/7");
        assertArrayEquals(a, Files.readAllBytes(new File(job, "a.bin").toPath()));
        // Before the service runs, the status bytes count every queued part byte.
        assertEquals(200010, status().getLong("bytes"));

        BgUploadService service = runService().get();
        assertEquals(7, page.await(done, 1).getJSONObject("data").getInt("id"));
        assertArrayEquals(a, received.get("/a"));
        assertArrayEquals(b, received.get("/b"));
        JSONObject first = page.answers(progress).get(0).getJSONObject("data");
        assertEquals(7, first.getInt("id"));
        assertEquals(200010, first.getLong("total"));
        // Once a part has been sent, its file is deleted.
        assertFalse(new File(job, "a.bin").exists());

        JSONObject s = status();
        JSONObject j = s.getJSONArray("jobs").getJSONObject(0);
        assertEquals("done", j.getString("state"));
        assertEquals(200, j.getInt("code"));
        assertEquals(200010, j.getLong("sent"));
        assertEquals(200010, j.getLong("total"));
        assertEquals(0, s.getLong("bytes"));
        // Page.until repeats the probe until it gives a non-null value; once the queue is empty,
        // the service stops itself.
        assertTrue(Page.until(() -> shadowOf(service).isStoppedBySelf() ? true : null));

        // forget removes both the job record and its directory.
        page.ok("BgUpload", "forget", "{\"ids\":[7]}");
        assertEquals(0, status().getJSONArray("jobs").length());
        assertFalse(job.exists());
    }

    @Test
    public void aRefusedPartFailsTheJobAndAnUnavailableOneIsSentAgain() throws Exception {
        String failed = listen("failed");
        String done = listen("done");
        // One scripted code per path: x gets 404, and y gets 503 once and then the default 200.
        codes.put("/x", new ConcurrentLinkedQueue<>(List.of(404)));
        codes.put("/y", new ConcurrentLinkedQueue<>(List.of(503)));
        page.ok("BgUpload", "enqueue", "{\"id\":1,\"parts\":[" + part("x", bytes(5)) + "]}");
        page.ok("BgUpload", "enqueue", "{\"id\":2,\"parts\":[" + part("y", bytes(6)) + "]}");
        runService();
        JSONObject f = page.await(failed, 1).getJSONObject("data");
        assertEquals(1, f.getInt("id"));
        assertEquals(404, f.getInt("code"));
        // The 503 on y is sent again, and the second request gets 200, so done arrives for job 2.
        assertEquals(2, page.await(done, 1).getJSONObject("data").getInt("id"));
        assertArrayEquals(bytes(6), received.get("/y"));
        // The 404 on x is not retried, so the server never stored a body under /x.
        assertNull(received.get("/x"));
        JSONArray jobs = status().getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject j = jobs.getJSONObject(i);
            assertEquals(j.getInt("id") == 1 ? "failed" : "done", j.getString("state"));
        }
        // Two tries for y: the one answered 503 and the accepted resend.
        assertEquals(2, BgStore.tries(app, "2", "y"));
    }

    @Test
    public void enqueueRefusesBadInputAndStoresNothing() throws Exception {
        // A missing id and an empty parts list are both refused as bad_args before anything is
        // written.
        assertEquals("bad_args", page.rejected("BgUpload", "enqueue", "{\"parts\":[" + part("a", bytes(1)) + "]}"));
        assertEquals("bad_args", page.rejected("BgUpload", "enqueue", "{\"id\":1,\"parts\":[]}"));
        String bad = new JSONObject(part("a", bytes(3))).put("data", "@@not base64@@").toString();
        // Data that is not Base64 and a name containing .. both fail at the write step as
        // write_failed.
        assertEquals("write_failed", page.rejected("BgUpload", "enqueue", "{\"id\":1,\"parts\":[" + bad + "]}"));
        assertEquals("write_failed", page.rejected("BgUpload", "enqueue", "{\"id\":1,\"parts\":[" + part("../x", bytes(3)) + "]}"));
        assertEquals(0, status().getJSONArray("jobs").length());
        // Confirms that the ../x name did not land as a file one level up, in bgupload/x.bin.
        assertFalse(new File(app.getFilesDir(), "bgupload/x.bin").exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelAllStopsTheServiceAndEmptiesTheStore() throws Exception {
        // The server's latch starts at zero, so answers normally go out at once; a latch of one
        // holds the answer, so cancelAll runs while the part is in flight.
        answer = new CountDownLatch(1);
        page.ok("BgUpload", "enqueue", "{\"id\":3,\"parts\":[" + part("a", bytes(8)) + "]}");
        ServiceController<BgUploadService> service = runService();
        // received gets the body before the handler waits, so this returns as soon as the part
        // arrives, with the answer still held.
        Page.until(() -> received.get("/a"));
        page.ok("BgUpload", "cancelAll", "{}");
        assertEquals(BgUploadService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Android destroys the stopped service while its worker still waits for the answer.
        service.destroy();
        answer.countDown();
        // Opening the latch lets the worker get its answer on the destroyed service, and joining
        // the workers makes the checks below see the final state.
        workersEnd();
        // Read before the main looper runs: stopForeground on a destroyed service removes nothing.
        assertNull(note());
        JSONObject s = status();
        // cancelAll leaves no job, no queued bytes and no job directory, even though the in-flight
        // part was answered afterwards.
        assertEquals(0, s.getJSONArray("jobs").length());
        assertEquals(0, s.getLong("bytes"));
        assertFalse(new File(app.getFilesDir(), "bgupload/3").exists());
    }

    private Notification note() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(7301);
    }

    private String noteText() {
        return note().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void prepShowsTheCounterInTheDeviceLanguageUntilPrepStop() throws Exception {
        // The default locale is set before each prep call, and the notification text follows it,
        // first Russian, then English, so the text is built on each call.
        Locale.setDefault(new Locale("ru"));
        page.ok("BgUpload", "prep", "{\"i\":3,\"n\":10}");
        BgUploadService service = runService().get();
        // With nothing queued the workers end at once; their last notification must not race prep's.
        workersEnd();
        assertEquals("Готовлю фото для архива: 3 из 10", noteText());
        Locale.setDefault(Locale.ENGLISH);
        page.ok("BgUpload", "prep", "{\"i\":4,\"n\":10}");
        assertEquals("Preparing photos for your archive: 4 of 10", noteText());
        // prep on its own keeps the service running; only prepStop lets it stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        page.ok("BgUpload", "prepStop", "{}");
        assertTrue(Page.until(() -> shadowOf(service).isStoppedBySelf() ? true : null));
    }

    @Test
    public void queuedAndMidSendPartsAreSentWhenTheAppStartsAgain() throws Exception {
        page.ok("BgUpload", "enqueue", "{\"id\":5,\"parts\":[" + part("a", bytes(4)) + ","
                + part("b", bytes(7)) + "]}");
        // Consumes every recorded start without running one, so the start taken below is the one
        // the new activity records.
        while (shadowOf(app).getNextStartedService() != null) {
            // The process dies before the service runs.
        }
        // Claiming part a marks it as mid-send; the reload then drops that claim, so both a and b
        // are sent.
        assertNotNull(BgStore.claim(app));
        newProcess();
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        runService();
        // Polls until both bodies have arrived.
        Page.until(() -> received.size() == 2 ? true : null);
        assertArrayEquals(bytes(4), received.get("/a"));
        assertArrayEquals(bytes(7), received.get("/b"));
    }
}
