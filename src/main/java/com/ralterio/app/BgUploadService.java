/*
 * Runs a foreground service that drains an upload queue kept in BgStore with up to three worker
 * threads. Each worker claims a chunk, streams its file to a URL by HTTP PUT, and reports progress
 * and outcome to BgStore and to JS through BgUploadPlugin.emit. Static prep and prepStop let
 * outside code show a preparation counter, and the service stays alive while prepAt is nonzero.
 * maybeStop, run on the main-thread handler, ends the service once no worker runs, no preparation
 * is active, and the queue is empty or stop is set; a once-a-minute watch repeats that check.
 */
package com.ralterio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Закачка чанков в фоне: foreground-сервис с тихим уведомлением,
    очередь хранится в BgStore. */
public class BgUploadService extends Service {
    /**
     * The same id is used by startForeground and by refresh's notify, so each update replaces the
     * one ongoing notification.
     */
    private static final int NOTE_ID = 7301;
    private static final String CHANNEL = "bgupload";
    /**
     * onStartCommand tops the worker count up to this value, so repeated starts never run more
     * than three workers.
     */
    private static final int THREADS = 3;

    /**
     * Incremented before each worker thread starts and decremented in work's finally block, so
     * zero means no worker can still touch the queue.
     */
    private final AtomicInteger running = new AtomicInteger();
    private volatile boolean stop; // остановка: воркеры выходят, отправка прерывается
    private PowerManager.WakeLock wake;

    /**
     * Set in onStartCommand and cleared in onDestroy, which lets static callers reach a running
     * instance or start a new one.
     */
    private static volatile BgUploadService self;
    // Фаза подготовки: пока prepAt > 0, сервис не сворачивается и показывает {i}/{n}.
    // Фаза без prepStop дольше PREP_STALE_MS считается зависшей.
    private static final long PREP_STALE_MS = 10 * 60 * 1000L;
    /**
     * Zero means no preparation. The value is volatile because prep runs on the caller's thread,
     * while the watch and the workers read it elsewhere.
     */
    private static volatile long prepAt;
    private static volatile int prepI, prepN;

    /** Подготовка идёт: показываем прогресс i из n, при необходимости запускаем сервис. */
    static void prep(Context ctx, int i, int n) {
        // The counts are written before prepAt, so a thread that reads the new prepAt also sees
        // these counts through volatile ordering.
        prepI = i; prepN = n; prepAt = System.currentTimeMillis();
        BgUploadService s = self;
        // A fresh start needs nothing more, because onStartCommand takes the wake lock and its
        // first note() already shows the prep counter.
        if (s == null) start(ctx);
        else { s.holdAwake(); s.refresh(); }
    }

    /** Подготовка кончилась: сворачиваемся, если работы нет, иначе обновляем уведомление. */
    static void prepStop() {
        prepAt = 0;
        BgUploadService s = self;
        // Posted to the main thread so that maybeStop runs on the same thread as the watch. If the
        // service stays, refresh switches the text from the prep counter to the sending count.
        if (s != null) s.tick.post(() -> { if (!s.maybeStop()) s.refresh(); });
    }

    static void start(Context ctx) {
        // Any exception from the start request is swallowed, so the caller gets no sign that the
        // service did not start.
        try { ContextCompat.startForegroundService(ctx, BgUploadPlugin.serviceIntent(ctx)); }
        catch (Exception ignored) {}
    }

    static void stopAll(Context ctx) {
        ctx.stopService(BgUploadPlugin.serviceIntent(ctx));
    }

    /** Потолок одного WakeLock; holdAwake() берёт его заново на каждый старт и подготовку. */
    private static final long WAKE_MS = 15 * 60 * 1000L;

    /** Система исчерпала лимит foreground-сервиса: останавливаемся. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Workers see stop and exit, and an upload in flight throws at its next buffer. Clearing
        // prepAt keeps the preparation phase from holding the service.
        stop = true;
        prepAt = 0;
        stopSelf();
    }

    private final Handler tick = new Handler(Looper.getMainLooper());
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            // зависшая фаза подготовки — сбрасываем
            if (prepAt > 0 && System.currentTimeMillis() - prepAt > PREP_STALE_MS) {
                prepAt = 0;
            }
            // Reschedules itself every 60 seconds until maybeStop ends the service; onDestroy
            // removes any pending run.
            if (!maybeStop()) tick.postDelayed(this, 60000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first on every start because the service is launched with startForegroundService.
        // The dataSync type is passed only from API 29.
        ServiceCompat.startForeground(
                this, NOTE_ID, note(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        self = this;
        // Clears a stop flag that an earlier onTimeout left on this same instance, so the new
        // workers do not exit at once.
        stop = false;
        holdAwake();
        // раз в минуту проверяем, не пора ли свернуться
        tick.removeCallbacks(watch);
        tick.postDelayed(watch, 60000);
        // The counter is raised on this thread before each thread starts, so the loop ends at
        // THREADS even while workers are running.
        while (running.get() < THREADS) {
            running.incrementAndGet();
            new Thread(this::work, CHANNEL).start();
        }
        // If the process is killed, the system does not restart the service; the queued items stay
        // in BgStore until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        stop = true;
        // The check stops an older instance being destroyed from clearing a newer one.
        if (self == this) self = null;
        tick.removeCallbacks(watch);
        if (wake != null && wake.isHeld()) {
            try { wake.release(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    /** Держим CPU проснувшимся на WAKE_MS; повторный вызов продлевает. */
    private void holdAwake() {
        try {
            // The lock is created once per instance and reused on every later call.
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                wake = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "myalbums:bgupload");
                // Without reference counting, each acquire renews the timeout instead of stacking
                // holds, and one release frees the lock.
                wake.setReferenceCounted(false);
            }
            // Each acquire sets a new deadline counted from now; a prep call at minute 10 moves
            // the end to minute 25.
            wake.acquire(WAKE_MS);
        } catch (Exception ignored) {}
    }

    /** Свернуться, если воркеров и подготовки нет, а очередь пуста или задан stop.
        Уведомление снимается вместе с foreground. */
    private synchronized boolean maybeStop() {
        // Live workers or an active preparation always keep the service; otherwise the empty queue
        // or the stop flag decides.
        if (running.get() > 0 || prepAt > 0) return false;
        if (stop || !BgStore.hasQueued(this)) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return true;
        }
        return false;
    }

    private void work() {
        try {
            for (;;) {
                if (stop) break;
                // Returns job and part ids, url and size as strings, or null when nothing can be
                // claimed, and null ends this worker.
                String[] c = BgStore.claim(this);
                if (c == null) break;
                // A size that fails to parse throws out of the loop, and the finally block still
                // runs.
                send(c[0], c[1], c[2], Long.parseLong(c[3]));
                refresh();
            }
        } finally {
            // последний вышедший воркер: если очередь не пуста — запускает замену,
            // иначе сворачивает сервис
            if (running.decrementAndGet() == 0) {
                // Items queued after the other workers found nothing to claim get one new worker.
                // The counter is raised first, so maybeStop never sees zero in between.
                if (!stop && BgStore.hasQueued(this)) {
                    running.incrementAndGet();
                    new Thread(this::work, CHANNEL).start();
                } else {
                    refresh();
                    // maybeStop is posted to the main thread to keep it on the same thread as the
                    // watch.
                    tick.post(this::maybeStop);
                }
            }
        }
    }

    private void send(String id, String partId, String url, long sz) {
        HttpURLConnection h = null;
        int code = 0;
        try {
            h = (HttpURLConnection) new URL(url).openConnection();
            h.setRequestMethod("PUT");
            h.setDoOutput(true);
            h.setConnectTimeout(30000);
            h.setReadTimeout(120000);
            // Sends sz as the Content-Length and streams the body without buffering it whole; the
            // bytes written must match sz.
            h.setFixedLengthStreamingMode(sz);
            long sent = 0, last = 0;
            try (InputStream in = new FileInputStream(BgStore.file(this, id, partId));
                    OutputStream out = h.getOutputStream()) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checking stop on every 64 KB buffer aborts a running upload quickly, and the
                    // exception leads to code 0.
                    if (stop) throw new IOException("stopped");
                    out.write(buf, 0, n);
                    sent += n;
                    // прогресс в BgStore и событие в JS — не чаще раза в 300 мс
                    long now = System.currentTimeMillis();
                    // With last starting at 0, the first buffer always reports; after that, a
                    // report goes out only once more than 300 ms have passed since the last one.
                    if (now - last > 300) {
                        BgStore.progress(this, id, partId, sent);
                        JSObject st = BgStore.summaryOf(this, id);
                        if (st != null) {
                            JSObject ev = new JSObject();
                            ev.put("id", st.optInt("id"));
                            ev.put("sent", st.optLong("sent"));
                            ev.put("total", st.optLong("total"));
                            BgUploadPlugin.emit("progress", ev);
                        }
                        last = now;
                    }
                }
            }
            code = h.getResponseCode();
        } catch (Exception e) {
            // Any network error, timeout, stop or file error ends up as code 0.
            code = 0; // сеть/обрыв/stop
        } finally {
            // The connection is closed whether the send succeeded or failed.
            if (h != null) h.disconnect();
        }
        String state;
        // A 2xx code means done. A chunk is retried when not stopped, with fewer than three
        // recorded tries, and code 0, 5xx, 408 or 429; a 503 on the first try retries, while a 404
        // fails at once.
        if (code >= 200 && code < 300) state = "done";
        else if (!stop && BgStore.tries(this, id, partId) < 3
                && (code == 0 || code >= 500 || code == 408 || code == 429)) {
            state = "retry";
            // The backoff grows with the recorded tries: 2 s after none, 4 s after one, 6 s after
            // two.
            try { Thread.sleep(2000L * (BgStore.tries(this, id, partId) + 1)); }
            catch (InterruptedException ignored) {}
        } else if (!stop) {
            state = "failed"; // попытки кончились или ответ не лечится повтором
        } else {
            // When stopped, the chunk is put back as retry whatever its try count, so a later
            // start can send it.
            state = "retry";
        }
        // Returns the item summary; null means there is nothing to report.
        JSObject st = BgStore.finish(this, id, partId, state, code);
        if (st == null) return;
        try {
            String s = st.getString("state");
            // Events follow the state in the returned summary, not the local chunk state, so one
            // finished chunk need not emit done.
            if ("done".equals(s) || "failed".equals(s)) {
                JSObject ev = new JSObject();
                ev.put("id", st.optInt("id"));
                if ("done".equals(s)) BgUploadPlugin.emit("done", ev);
                else {
                    ev.put("code", code);
                    BgUploadPlugin.emit("failed", ev);
                }
            }
        } catch (Exception ignored) {}
    }

    void refresh() {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Once stop is set the service is being destroyed, and a notification posted now would
        // outlive it with nothing left to remove it.
        if (nm != null && !stop) nm.notify(NOTE_ID, note());
    }

    private Notification note() {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once on API 26 and later; afterwards the lookup finds it and this
        // step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
                && nm.getNotificationChannel(CHANNEL) == null) {
            // IMPORTANCE_LOW — без звука
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, text("channel"),
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntent on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int left = BgStore.pendingJobs(this);
        // While prepAt is above zero, the prep text takes priority; prep(ctx, 3, 10) shows 3 of 10
        // instead of the remaining count.
        String sub = prepAt > 0
            ? text("prep").replace("{i}", String.valueOf(prepI)).replace("{n}", String.valueOf(prepN))
            : text("sending").replace("{n}", String.valueOf(left));
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("My Albums")
            .setContentText(sub)
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setContentIntent(pi)
            .build();
    }

    private static String text(String k) {
        String l = Locale.getDefault().getLanguage();
        // [channel, sending, prep]
        String[][] t = {
            {"Отправка фото","Отправляю фото в архив, осталось: {n}","Готовлю фото для архива: {i} из {n}"}, // ru
            {"Fotolarni yuborish","Fotolarni arxivga yuboryapman, qoldi: {n}","Fotolarni arxivga tayyorlayapman: {i} / {n}"}, // uz
            {"Сүрөттөрдү жөнөтүү","Сүрөттөрдү архивге жөнөтүп жатам, калды: {n}","Сүрөттөрдү архивге даярдап жатам: {i} / {n}"}, // ky
            {"Фото жіберу","Фотоларды мұрағатқа жіберіп жатырмын, қалды: {n}","Фотоларды мұрағатқа дайындап жатырмын: {i} / {n}"}, // kk
            {"Sending photos","Sending photos to your archive, left: {n}","Preparing photos for your archive: {i} of {n}"} // en
        };
        // Any key other than channel or prep maps to the sending column.
        int col = "channel".equals(k) ? 0 : "prep".equals(k) ? 2 : 1;
        // Languages without a case here fall back to the English row.
        switch (l) {
            case "ru": return t[0][col];
            case "uz": return t[1][col];
            case "ky": return t[2][col];
            case "kk": return t[3][col];
            case "hi": return t_hi()[col];
            case "ar": return t_ar()[col];
            case "es": return t_es()[col];
            default: return t[4][col];
        }
    }

    private static String[] t_hi() {
        return new String[]{"फ़ोटो भेजना", "फ़ोटो संग्रह में भेज रहा हूँ, बाकी: {n}",
            "संग्रह के लिए फ़ोटो तैयार कर रहा हूँ: {n} में से {i}"};
    }
    private static String[] t_es() {
        return new String[]{"Envío de fotos", "Enviando fotos al archivo, quedan: {n}",
            "Preparando fotos para el archivo: {i} de {n}"};
    }
    private static String[] t_ar() {
        return new String[]{"إرسال الصور", "أرسل الصور إلى الأرشيف، المتبقي: {n}",
            "أجهّز الصور للأرشيف: {i} من {n}"};
    }
}
