/*
 * Tests BgStore's queue rules directly, without the service. Each test starts from a freshly
 * loaded store holding job 1, with part a of 100 bytes and part b of 50 bytes. The tests claim
 * parts, report progress on them and settle them, then check the job summary, the try count, the
 * part files and what a reload queues again. claim hands out one queued part at a time and finish
 * settles it, so each finish here follows the claim of that same part.
 */
package com.ralterio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the upload queue that the BgUpload jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BgStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Drops the static jobs cache that the last test left, so the store is read again from its
        // file before job 1 is added.
        BgUploadTest.newProcess();
        BgStore.add(ctx, 1, new String[]{"a", "b"}, new String[]{"u", "v"},
                new byte[][]{new byte[100], new byte[50]});
    }

    @Test
    public void theJobVerdict() throws Exception {
        // Element 1 of a claim is the part name, and parts come out in the order they were added,
        // so a is first.
        assertEquals("a", BgStore.claim(ctx)[1]);
        BgStore.progress(ctx, "1", "a", 20);
        JSObject s = BgStore.summaryOf(ctx, "1");
        // A part being sent is not done, and its progress counts.
        assertEquals("queued", s.getString("state"));
        assertEquals(20, s.getLong("sent"));
        // total is the sum of the part sizes, 100 + 50, while sent counts the 20 bytes reported
        // for the unfinished part.
        assertEquals(150, s.getLong("total"));
        // Settling a while b is still queued leaves the job queued; the verdict and code come only
        // once no part is left.
        assertEquals("queued", BgStore.finish(ctx, "1", "a", "done", 200).getString("state"));
        assertEquals(1, BgStore.pendingJobs(ctx));
        BgStore.claim(ctx);
        s = BgStore.finish(ctx, "1", "b", "done", 201);
        assertEquals("done", s.getString("state"));
        // With both parts done, sent reaches total, 150, and the job takes the code of the last
        // finish, 201.
        assertEquals(150, s.getLong("sent"));
        assertEquals(201, s.getInt("code"));
        assertEquals(0, BgStore.pendingJobs(ctx));

        // A failed part fails the job, whatever the other parts did.
        BgStore.add(ctx, 2, new String[]{"a", "b"}, new String[]{"u", "v"}, new byte[][]{{1}, {2}});
        BgStore.claim(ctx);
        // The job turns failed as soon as part a fails, before b has been settled.
        assertEquals("failed", BgStore.finish(ctx, "2", "a", "failed", 404).getString("state"));
        BgStore.claim(ctx);
        s = BgStore.finish(ctx, "2", "b", "done", 200);
        assertEquals("failed", s.getString("state"));
        // The failed part's code, 404, stays the job's code although b later finished with 200.
        assertEquals(404, s.getInt("code"));
    }

    @Test
    public void everySettleCountsATryAndARetryQueuesThePartAgain() throws Exception {
        // Kept so the test can show that a retried part is handed out again with the same claim.
        String[] c = BgStore.claim(ctx);
        BgStore.progress(ctx, "1", "a", 60);
        // On a retry the 60 bytes of progress are dropped, so sent goes back to 0, while the part
        // file stays for the next send.
        BgStore.finish(ctx, "1", "a", "retry", 503);
        assertEquals(1, BgStore.tries(ctx, "1", "a"));
        assertEquals(0, BgStore.summaryOf(ctx, "1").getLong("sent"));
        assertTrue(BgStore.file(ctx, "1", "a").exists());
        assertArrayEquals(c, BgStore.claim(ctx));
        // A failed settle also counts a try, 2 now, and deletes the part's file.
        BgStore.finish(ctx, "1", "a", "failed", 0);
        assertEquals(2, BgStore.tries(ctx, "1", "a"));
        assertFalse(BgStore.file(ctx, "1", "a").exists());
        // Finishing a job that was never added gives null instead of a summary.
        assertNull(BgStore.finish(ctx, "9", "a", "done", 200));
    }

    @Test
    public void onlyTheFirstLoadQueuesASendingPartAgain() throws Exception {
        assertEquals("a", BgStore.claim(ctx)[1]);
        BgStore.progress(ctx, "1", "a", 40);
        assertEquals("b", BgStore.claim(ctx)[1]);
        // Both parts are claimed, so nothing is left to hand out, yet queuedBytes still counts 100
        // + 50 because neither part is settled.
        assertNull(BgStore.claim(ctx));
        assertEquals(150, BgStore.queuedBytes(ctx));

        // After the reload, claims from before are lost: part a's 40 bytes of progress go back to
        // 0 and both parts can be claimed again, in the same order, and no more.
        BgUploadTest.newProcess();
        assertEquals(0, BgStore.summaryOf(ctx, "1").getLong("sent"));
        assertEquals("a", BgStore.claim(ctx)[1]);
        assertEquals("b", BgStore.claim(ctx)[1]);
        assertNull(BgStore.claim(ctx));
    }
}
