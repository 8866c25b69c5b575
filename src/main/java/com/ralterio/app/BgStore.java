package com.ralterio.app;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Durable upload queue for background uploads.
 * <p>
 * Each job's parts are kept as binary files under {@code bgupload/<id>/}, and the per-part
 * state is kept in {@code bgupload/state.json}.
 */
final class BgStore {

    /** Live job state. */
    private static JSONObject jobs;

    private BgStore() {
    }

    // ─── file layout ────────────────────────────────────────────────────────
    private static File dir(Context ctx) {
        // Created on every call, so a removed directory is rebuilt before any job or state file is
        // written.
        File d = new File(ctx.getFilesDir(), "bgupload");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** The on-disk file of one part's bytes. */
    static File file(Context ctx, String id, String partId) {
        return new File(new File(dir(ctx), id), partId + ".bin");
    }

    // ─── state file I/O ─────────────────────────────────────────────────────
    private static JSONObject load(Context ctx) {
        // The state is read from disk once per process and then served from this static cache,
        // which every method shares and changes in place.
        if (jobs != null) return jobs;
        jobs = new JSONObject();
        File f = new File(dir(ctx), "state.json");
        try {
            if (f.exists()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (FileInputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = in.read(b)) > 0) bos.write(b, 0, n);
                }
                // Only this first load re-queues 'sending' parts, so a part claimed later in the
                // same process stays 'sending' until finish() is called.
                jobs = new JSONObject(bos.toString("UTF-8"));
                // Any part saved as 'sending' is queued again from the start.
                java.util.Iterator<String> ids = jobs.keys();
                while (ids.hasNext()) {
                    JSONObject parts = jobs.getJSONObject(ids.next());
                    java.util.Iterator<String> fs = parts.keys();
                    while (fs.hasNext()) {
                        JSONObject p = parts.getJSONObject(fs.next());
                        if ("sending".equals(p.optString("state"))) {
                            p.put("state", "queued");
                            p.put("sent", 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable or unparsable state file yields an empty queue. Part files already on
            // disk are left in place.
            jobs = new JSONObject();
        }
        return jobs;
    }

    private static void save(Context ctx) {
        File f = new File(dir(ctx), "state.json");
        // Written to a temporary file and renamed over state.json, so a half-written write never
        // replaces the last complete state.
        File tmp = new File(dir(ctx), "state.json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(jobs.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(f);
    }

    // ─── enqueue ────────────────────────────────────────────────────────────
    /**
     * Persist a multipart job. {@code partBytes[i]} is written to the file of
     * {@code partIds[i]} and queued to be sent to {@code urls[i]}.
     * Throws if a part cannot be written.
     */
    static synchronized void add(Context ctx, int jobId, String[] partIds,
                                 String[] urls, byte[][] partBytes) throws Exception {
        // jobs and state.json change only after every part file is written, so a throw part-way
        // leaves the queue as it was. A repeated jobId replaces that job's whole part map.
        load(ctx);
        String id = String.valueOf(jobId);
        File dir = new File(dir(ctx), id);
        dir.mkdirs();
        JSONObject parts = new JSONObject();
        for (int i = 0; i < partIds.length; i++) {
            File f = file(ctx, id, partIds[i]);
            // A name such as "../x" resolves to bgupload/x.bin, whose parent is not the job
            // directory, so the write is refused.
            requireInside(dir, f);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(partBytes[i]);
            }
            JSONObject p = new JSONObject();
            p.put("state", "queued");
            p.put("url", urls[i]);
            p.put("size", partBytes[i].length);
            p.put("sent", 0);
            p.put("tries", 0);
            // A repeated part id overwrites both the earlier file and the earlier entry.
            parts.put(partIds[i], p);
        }
        jobs.put(id, parts);
        save(ctx);
    }

    /** Ensures a part file lies directly in its job directory. */
    private static void requireInside(File jobDir, File f) throws IOException {
        File parent = f.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(jobDir.getCanonicalFile())) {
            throw new IOException("invalid part name");
        }
    }

    // ─── worker side ────────────────────────────────────────────────────────
    /**
     * Claim the next queued part, marking it 'sending'. Returns
     * {@code {jobId, partId, url, size}} or null when nothing is queued.
     */
    static synchronized String[] claim(Context ctx) {
        load(ctx);
        try {
            java.util.Iterator<String> ids = jobs.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject parts = jobs.getJSONObject(id);
                java.util.Iterator<String> fs = parts.keys();
                while (fs.hasNext()) {
                    String partId = fs.next();
                    JSONObject p = parts.getJSONObject(partId);
                    if ("queued".equals(p.optString("state"))) {
                        // Saved before returning, so if the process dies mid-send, the next first
                        // load() finds 'sending' and queues the part again. Parts are scanned in
                        // the JSONObject's key order.
                        p.put("state", "sending");
                        save(ctx);
                        return new String[]{
                                id,
                                partId,
                                p.getString("url"),
                                String.valueOf(p.getInt("size")),
                        };
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Bytes the worker has written so far for a part. */
    static synchronized void progress(Context ctx, String id, String partId, long sent) {
        try {
            // Only the in-memory state changes here. 'sent' reaches disk with the next save(), and
            // a restart resets it to 0 anyway.
            JSONObject p = load(ctx).getJSONObject(id).getJSONObject(partId);
            p.put("sent", sent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Settle one part. On any state other than 'retry' the part file is deleted.
     * {@code state} is 'done' or 'failed'; pass 'retry' to return it to 'queued'.
     */
    static synchronized JSObject finish(Context ctx, String id, String partId,
                                        String state, int code) {
        try {
            JSONObject job = load(ctx).optJSONObject(id);
            // Null when the job was forgotten or cleared while its part was being sent.
            if (job == null) return null;
            JSONObject p = job.getJSONObject(partId);
            // Counted on every settle, retries included, so tries() gives how many attempts have
            // ended.
            p.put("tries", p.optInt("tries") + 1);
            if ("retry".equals(state)) {
                p.put("state", "queued");
                p.put("sent", 0);
            } else {
                p.put("state", state);
                p.put("code", code);
                // Setting 'sent' to the full size on 'done' keeps the job's sent total equal to
                // its byte total once every part is done.
                if ("done".equals(state)) p.put("sent", p.getInt("size"));
                file(ctx, id, partId).delete();
            }
            save(ctx);
            return summary(id, job);
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized int tries(Context ctx, String id, String partId) {
        try {
            return load(ctx).getJSONObject(id).getJSONObject(partId).optInt("tries");
        } catch (Exception e) {
            return 0;
        }
    }

    /** Aggregate one job to a 'done' | 'failed' | 'queued' verdict for the JS side. */
    private static JSObject summary(String id, JSONObject job) throws Exception {
        boolean anyFailed = false;
        boolean allDone = true;
        long sent = 0;
        long total = 0;
        int code = 0;
        // 'failed' wins over everything else, and 'sending' counts as not done. Example: sizes 100
        // and 50, one part done and one sending with 20 sent, gives sent 120, total 150 and state
        // 'queued'. The code is the highest code among settled parts, or 0.
        java.util.Iterator<String> fs = job.keys();
        while (fs.hasNext()) {
            JSONObject p = job.getJSONObject(fs.next());
            String s = p.optString("state");
            if ("failed".equals(s)) anyFailed = true;
            if (!"done".equals(s)) allDone = false;
            sent += p.optLong("sent");
            total += p.optLong("size");
            code = Math.max(code, p.optInt("code"));
        }
        JSObject out = new JSObject();
        out.put("id", Integer.parseInt(id));
        out.put("state", anyFailed ? "failed" : (allDone ? "done" : "queued"));
        out.put("code", code);
        out.put("sent", sent);
        out.put("total", total);
        return out;
    }

    static synchronized JSObject summaryOf(Context ctx, String id) {
        try {
            JSONObject job = load(ctx).optJSONObject(id);
            return job == null ? null : summary(id, job);
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized JSArray summaries(Context ctx) throws Exception {
        load(ctx);
        JSArray out = new JSArray();
        java.util.Iterator<String> ids = jobs.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            out.put(summary(id, jobs.getJSONObject(id)));
        }
        return out;
    }

    /** Total size of every part that is still queued or sending. */
    static synchronized long queuedBytes(Context ctx) {
        load(ctx);
        long total = 0;
        try {
            java.util.Iterator<String> ids = jobs.keys();
            while (ids.hasNext()) {
                JSONObject parts = jobs.getJSONObject(ids.next());
                java.util.Iterator<String> fs = parts.keys();
                while (fs.hasNext()) {
                    JSONObject p = parts.getJSONObject(fs.next());
                    String s = p.optString("state");
                    // Zero-size parts add nothing, so hasQueued() is false when only empty parts
                    // remain queued.
                    if ("queued".equals(s) || "sending".equals(s)) total += p.optLong("size");
                }
            }
        } catch (Exception ignored) {
        }
        return total;
    }

    static synchronized int pendingJobs(Context ctx) {
        load(ctx);
        int n = 0;
        try {
            java.util.Iterator<String> ids = jobs.keys();
            while (ids.hasNext()) {
                // The id only labels the output, so any parsable value does here.
                JSONObject s = summary("0", jobs.getJSONObject(ids.next()));
                if ("queued".equals(s.getString("state"))) n++;
            }
        } catch (Exception ignored) {
        }
        return n;
    }

    static synchronized boolean hasQueued(Context ctx) {
        return queuedBytes(ctx) > 0;
    }

    /** Forget a job entirely: its state and its directory. */
    static synchronized void forget(Context ctx, int jobId) {
        load(ctx);
        String id = String.valueOf(jobId);
        jobs.remove(id);
        deleteTree(new File(dir(ctx), id));
        save(ctx);
    }

    /** Full clear: drop every job and its files. */
    static synchronized void clear(Context ctx) {
        load(ctx);
        java.util.Iterator<String> ids = jobs.keys();
        while (ids.hasNext()) deleteTree(new File(dir(ctx), ids.next()));
        jobs = new JSONObject();
        save(ctx);
    }

    private static void deleteTree(File f) {
        // Children are removed first because File.delete() fails on a directory that is not empty.
        File[] kids = f.listFiles();
        if (kids != null) for (File c : kids) deleteTree(c);
        f.delete();
    }
}
