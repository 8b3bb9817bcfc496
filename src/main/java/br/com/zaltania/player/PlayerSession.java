/*
 * Runs a signage player's collection loop against a CMS on one daemon worker thread. start loads
 * the cached snapshot so playback can begin, then sync registers, applies the CMS's advanced
 * settings, stages required files and the schedule through the asset store, publishes the result
 * and reports inventory, telemetry and status before rescheduling itself. After construction,
 * session fields are read and written from tasks on that worker, because public entries and
 * push-channel callbacks all go through execute. View calls are posted to the main looper. Both
 * paths drop work once closed is set, and close queues client cleanup before shutting the worker
 * down.
 */
package br.com.zaltania.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import br.com.zaltania.player.content.PlaybackEngine;
import br.com.zaltania.player.control.Telemetry;
import br.com.zaltania.player.control.XmrClient;
import br.com.zaltania.player.control.XmrCommand;
import br.com.zaltania.player.control.XmrIdentity;
import br.com.zaltania.player.net.EndpointPolicy;
import br.com.zaltania.player.xmds.Registration;
import br.com.zaltania.player.xmds.RequiredFile;
import br.com.zaltania.player.xmds.XmdsClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

final class PlayerSession implements AutoCloseable {
    /**
     * Implementations are only called through post, so they run on the main looper; a null byte
     * array passed to the screenshot consumer is treated as no image.
     */
    interface View {
        void show(AssetStore.Snapshot snapshot);
        void stop();
        void command(XmrCommand command);
        void status(PlayerStatus status);
        void screenshot(Consumer<byte[]> callback);
    }

    private final Context context;
    private final PlayerSettings.Profile profile;
    private final EndpointPolicy policy;
    private final View view;
    private final AssetStore store;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every task in order, which is what lets the non-volatile fields below
     * go without locks; the thread is a daemon, so it does not keep the process alive.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "zaltania-collector");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Coalesces collectNow calls: while one collection task is queued, further calls return at
     * once.
     */
    private final AtomicBoolean requested = new AtomicBoolean();

    private XmdsClient cms;
    private XmrClient xmr;
    private Telemetry telemetry;
    private String xmrChannel;
    private ScheduledFuture<?> next;
    private AssetStore.Snapshot current;
    /**
     * Volatile because close writes it from the caller's thread while the worker and the UI thread
     * read it.
     */
    private volatile boolean closed;
    private boolean authorized;
    private boolean statsEnabled = true;
    private boolean screenshotPending;
    private int collectionSeconds = 300;
    private long lastContact;
    private long lastCollection;
    private long nextCollection;
    private long lastLayout;
    private int requiredCount;
    private int cachedCount;
    private int pendingCount;
    private int layouts;
    private int overlays;
    /**
     * -1 means no default layout is known, for example after authorization is revoked.
     */
    private long defaultLayout = -1L;
    private String aggregation = "Individual";
    private String xmrStatus = "";
    private String stateMessage = "";
    private String lastError = "";

    PlayerSession(Context context, PlayerSettings.Profile profile, EndpointPolicy policy, View view) {
        this.context = context.getApplicationContext();
        this.profile = profile;
        this.policy = policy;
        this.view = view;
        this.collectionSeconds = profile.collectionSeconds();
        this.statsEnabled = profile.collectStats();
        this.store = new AssetStore(context, profile.namespace());
        // Cancelled sync futures leave the queue at once, and delayed syncs are dropped rather
        // than run once shutdown starts.
        worker.setRemoveOnCancelPolicy(true);
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    void start() {
        // Loads the cache before contacting the CMS, in the same task, so a stored snapshot is
        // shown even when the first sync fails.
        execute(() -> {
            try {
                current = store.load();
                if (current != null) {
                    // A cached snapshot counts as authorized until registration says otherwise.
                    authorized = true;
                    // Captured in a local because the posted lambda runs later on the UI thread,
                    // when current may already have changed.
                    AssetStore.Snapshot snapshot = current;
                    describeSchedule(snapshot.schedule());
                    post(() -> view.show(snapshot));
                    status("Reprodução local. Verificando conexão com o CMS.");
                }
            } catch (IOException error) {
                // Reached when loading or summarizing the cache fails; sync still runs below and
                // may rebuild it.
                status("O cache precisa ser sincronizado.");
            }
            sync();
        });
    }

    void collectNow() {
        // The first caller flips the flag from false to true and queues a sync; a second call
        // before that task starts sees true and returns.
        if (!requested.compareAndSet(false, true)) return;
        execute(() -> {
            // Cleared before syncing, so a request that arrives during a long sync queues one more
            // collection.
            requested.set(false);
            sync();
        });
    }

    void recordPlay(long layout, long schedule, String media, String type, long start, long end) {
        execute(() -> {
            // Plays are dropped while unauthorized, when stats are disabled, or before
            // ensureClients has created telemetry.
            if (authorized && statsEnabled && telemetry != null) {
                telemetry.recordPlay(layout, schedule, media, type, start, end);
            }
        });
    }

    void reportFault(String rawMessage) {
        execute(() -> {
            // Redacted and truncated before it is stored or logged.
            lastError = safe(rawMessage);
            if (telemetry != null) {
                telemetry.recordLog("error", "Playback", lastError);
            }
            refreshStatus();
        });
    }

    void layoutStarted(long layoutId) {
        execute(() -> {
            lastLayout = layoutId;
            refreshStatus();
        });
    }

    private void ensureClients() throws IOException {
        // Clients are built once; cms being non-null is the marker that telemetry and xmr exist
        // too, since both are set in the same pass.
        if (cms != null) return;
        XmrIdentity identity = XmrIdentity.load(context);
        xmrChannel = identity.channel(profile.cmsUrl(), profile.serverKey(), profile.hardwareKey());
        JSONObject device = new JSONObject(Map.of(
                "manufacturer", Build.MANUFACTURER,
                "brand", Build.BRAND,
                "model", Build.MODEL,
                "version", Build.VERSION.RELEASE,
                "sdk", Build.VERSION.SDK_INT));
        telemetry = new Telemetry(context, profile.namespace());
        cms = new XmdsClient(profile.cmsUrl(), profile.serverKey(), profile.hardwareKey(), profile.displayName(),
                device.toString(), xmrChannel, identity.publicKey(), policy);
        xmr = new XmrClient(policy, identity, new XmrClient.Listener() {
            // Push-channel callbacks arrive on the client's own thread and are moved onto the
            // worker so they share the session's serial state.
            @Override public void onCommand(XmrCommand command) { execute(() -> handle(command)); }
            @Override public void onState(String state) { execute(() -> { xmrStatus = safe(state); refreshStatus(); }); }
        });
    }

    private void sync() {
        if (closed) return;
        // Cancels without interrupting, so when this sync is itself the scheduled run, cancelling
        // its own future has no effect on it; only one future stays pending.
        if (next != null) next.cancel(false);
        // Default retry delay in seconds; each branch below may replace it, and finally schedules
        // the next run with it.
        long delay = collectionSeconds;
        try {
            ensureClients();
            if (current == null) status("Conectando ao CMS…");
            Registration registration = cms.register();
            // The registration call can block, so close may have happened meanwhile.
            if (closed) return;
            lastContact = System.currentTimeMillis();
            // Unauthorized: stop push, clear the view and the stored content, zero the counters
            // and retry in 30 seconds; return still passes through finally.
            if (!registration.authorized()) {
                authorized = false;
                current = null;
                xmr.stop();
                post(view::stop);
                store.revoke();
                cachedCount = requiredCount = pendingCount = layouts = overlays = 0;
                defaultLayout = -1L;
                lastError = "";
                status("Aguardando autorização no CMS. " + safe(registration.message()));
                delay = 30;
                return;
            }
            authorized = true;
            Map<String, String> advanced = registration.settings();
            // Missing or blank settings fall back to the profile value; "5" clamps to 10 and a
            // non-number becomes 300.
            collectionSeconds = interval(setting(advanced, "collectInterval", Integer.toString(profile.collectionSeconds())));
            delay = collectionSeconds;
            // Stats need both the local profile and the CMS setting to allow them.
            statsEnabled = profile.collectStats() && enabled(setting(advanced, "statsEnabled", "true"));
            aggregation = setting(advanced, "aggregationLevel", "Individual");
            xmr.update(profile.cmsUrl(), advanced, xmrChannel);

            List<RequiredFile> required = cms.requiredFiles();
            // Entries counted by skippedInventoryEntries are added to both the required and
            // pending totals.
            requiredCount = required.size() + cms.skippedInventoryEntries();
            String schedule = cms.schedule();
            // If validation throws, the catch path runs before anything is staged, and the current
            // snapshot stays in use.
            PlaybackEngine.validateSchedule(schedule);
            AssetStore.Snapshot previous = current;
            AssetStore.Collection result = store.stage(cms, required, schedule, previous);
            AssetStore.Snapshot nextSnapshot = result.snapshot();
            if (closed) return;
            cachedCount = result.complete().size();
            pendingCount = result.pending() + cms.skippedInventoryEntries();
            // Keep showing the previous snapshot while the new schedule has no playable cached layout yet.
            boolean retainPrevious = previous != null && nextSnapshot != previous && pendingCount > 0
                    && !PlaybackEngine.hasCachedLayout(nextSnapshot.directory(), schedule)
                    && PlaybackEngine.hasCachedLayout(previous.directory(), previous.schedule());
            // For example, a new schedule whose layouts are still downloading keeps the old
            // snapshot on screen if the old one has a cached layout.
            if (retainPrevious) nextSnapshot = previous;
            if (nextSnapshot != current) {
                // Publishes, shows, then prunes while keeping both current and previous
                // directories.
                store.publish(nextSnapshot);
                current = nextSnapshot;
                AssetStore.Snapshot visible = nextSnapshot;
                post(() -> view.show(visible));
                store.prune(current, previous);
            } else if (retainPrevious) {
                // Staging produced a new snapshot that was not adopted, so pruning keeps only the
                // one still shown.
                store.prune(current, null);
            }
            describeSchedule(current.schedule());
            lastCollection = System.currentTimeMillis();
            lastError = safe(result.firstIssue());
            if (lastError.isEmpty() && cms.skippedInventoryEntries() > 0) {
                lastError = "O CMS retornou itens de inventário inválidos.";
            }
            String message = "CMS autorizado. " + cachedCount + " de " + requiredCount + " arquivo(s) coletados.";
            if (pendingCount > 0) {
                message += retainPrevious
                        ? " Exibindo a última agenda disponível."
                        : " Há downloads pendentes.";
                // Pending downloads shorten the wait: with a 300-second interval the next sync
                // runs in 30 seconds.
                delay = Math.min(delay, 30L);
            }
            status(message);
            // When the old snapshot is retained, inventory reports the required files verified in
            // it rather than the new staging result.
            reportInventory(required, retainPrevious
                    ? store.verifiedNames(required, previous)
                    : result.complete());
            reportTelemetry();
            if (enabled(setting(advanced, "screenShotRequested", "false"))) requestScreenshot();
        } catch (IOException | RuntimeException error) {
            if (closed) return;
            String detail = safe(error.getMessage());
            lastError = detail;
            status((current == null ? "A sincronização precisa de atenção. " : "Reprodução local. Coleta indisponível. ") + detail);
            if (telemetry != null) telemetry.recordLog("error", "Collection", detail);
            // A rate limit uses the server's retry-after, at least one second; other failures
            // retry within 45 seconds, so an interval of 300 gives 45 and one of 20 gives 20.
            if (error instanceof XmdsClient.RateLimitedException limited) {
                delay = Math.max(1L, limited.retryAfterSeconds());
            } else {
                delay = Math.min(collectionSeconds, 45);
            }
        } finally {
            if (!closed) {
                // Recorded only for the status display.
                nextCollection = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
                try {
                    // Rejected when close shut the worker down after the closed check; status is
                    // then not refreshed.
                    next = worker.schedule(this::sync, delay, TimeUnit.SECONDS);
                } catch (RejectedExecutionException ignored) {
                    return;
                }
                refreshStatus();
            }
        }
    }

    private void describeSchedule(String schedule) throws IOException {
        PlaybackEngine.ScheduleSummary summary = PlaybackEngine.summarizeSchedule(schedule);
        layouts = summary.layoutCount();
        overlays = summary.overlayCount();
        defaultLayout = summary.defaultLayoutId();
    }

    private void reportInventory(List<RequiredFile> required, Set<String> stored) {
        try {
            cms.mediaInventory(required, stored);
            // The status notification is only sent when the CMS client reports version 4 or above.
            if (cms.version() >= 4) cms.notifyStatus(Telemetry.status(context, lastLayout, xmrStatus));
        } catch (IOException error) {
            // telemetry is non-null here because ensureClients creates it before cms.
            telemetry.recordLog("error", "Inventory", safe(error.getMessage()));
        }
    }

    private void reportTelemetry() {
        try {
            telemetry.flush(aggregation, cms::submitStats, cms::submitLog);
        } catch (IOException error) {
            telemetry.recordLog("error", "Report", safe(error.getMessage()));
        }
    }

    private void handle(XmrCommand command) {
        if (closed || !authorized) return;
        // Actions match case-insensitively; anything not listed is passed to the view as is.
        switch (command.action().toLowerCase(Locale.ROOT)) {
            case "collectnow", "dataupdate" -> collectNow();
            case "purgeall" -> {
                // Clears the view and every stored snapshot, then queues a fresh collection to
                // download again.
                current = null; cachedCount = 0; post(view::stop);
                try { store.revoke(); store.prune(null, null); collectNow(); }
                catch (IOException error) { status(safe(error.getMessage())); }
            }
            case "clearstatsandlogs" -> telemetry.clear();
            case "status" -> {
                if (cms.version() >= 4) {
                    try { cms.notifyStatus(Telemetry.status(context, lastLayout, xmrStatus)); }
                    catch (IOException error) { telemetry.recordLog("error", "Status", safe(error.getMessage())); }
                }
            }
            case "screenshot" -> requestScreenshot();
            case "changelayout", "overlaylayout" -> {
                // Runs sync inline on this worker task; authorized is checked again because that
                // sync may have revoked it.
                if (command.downloadRequired()) sync();
                if (authorized) post(() -> view.command(command));
            }
            default -> post(() -> view.command(command));
        }
    }

    private void requestScreenshot() {
        // Only one screenshot is in flight at a time, and only for version 4 or above.
        if (screenshotPending || cms.version() < 4) return;
        screenshotPending = true;
        // The view answers on its own thread, so the upload is moved back onto the worker before
        // the flag is cleared.
        post(() -> view.screenshot(bytes -> execute(() -> {
            screenshotPending = false;
            if (bytes == null || !authorized) return;
            try { cms.submitScreenshot(bytes); }
            catch (IOException error) { telemetry.recordLog("error", "Screenshot", safe(error.getMessage())); }
        })));
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            // Cleanup runs on the worker so it cannot overlap a running sync; tasks queued by
            // execute skip their work once closed is set.
            worker.execute(() -> {
                if (xmr != null) xmr.close();
                if (telemetry != null) telemetry.close();
            });
        } catch (RejectedExecutionException ignored) {}
        // Lets queued tasks, including the cleanup above, finish; delayed syncs are dropped by the
        // policy set in the constructor.
        worker.shutdown();
    }

    private void execute(Runnable task) {
        if (closed) return;
        // closed is checked twice: before queueing, and again when the task runs, since close may
        // come in between.
        try { worker.execute(() -> { if (!closed) task.run(); }); }
        catch (RejectedExecutionException ignored) {}
    }

    private void post(Runnable task) {
        ui.post(() -> { if (!closed) task.run(); });
    }

    private void status(String message) {
        stateMessage = message.trim();
        refreshStatus();
    }

    private void refreshStatus() {
        // -1 tells the view that the pending telemetry counts are unknown.
        long stats = -1L;
        long logs = -1L;
        if (telemetry != null) {
            try {
                Telemetry.Pending pending = telemetry.pending();
                stats = pending.stats();
                logs = pending.logs();
            } catch (RuntimeException ignored) {}
        }
        // Values are copied into the status object on the worker, so the posted lambda shows them
        // as they were at this moment.
        PlayerStatus value = new PlayerStatus(stateMessage, authorized, cms == null ? 0 : cms.version(), xmrStatus,
                lastContact, lastCollection, nextCollection,
                requiredCount, cachedCount, pendingCount, layouts, overlays, defaultLayout,
                stats, logs, store.availableBytes(), aggregation, statsEnabled, lastError);
        post(() -> view.status(value));
    }

    private String safe(String message) {
        if (message == null) return "";
        // Replaces the server key with "[chave]" and http or https addresses with "[endereço]",
        // then keeps at most 220 characters.
        String safe = message.replace(profile.serverKey(), "[chave]").replaceAll("(?i)https?://[^\\s<>]+", "[endereço]").trim();
        return safe.substring(0, Math.min(safe.length(), 220));
    }

    private static String setting(Map<String, String> values, String key, String fallback) {
        // Keys match case-insensitively and blank values count as missing; if two keys differ only
        // in case, the map's iteration order decides which wins.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                return entry.getValue().trim();
            }
        }
        return fallback;
    }

    private static boolean enabled(String value) {
        // Accepts "true" or "on" in any case, or exactly "1"; any other value is false.
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on");
    }

    private static int interval(String value) {
        // Clamps to 10..86400 seconds, so "0" gives 10 and "100000" gives 86400.
        try { return Math.max(10, Math.min(86400, Integer.parseInt(value))); }
        catch (NumberFormatException ignored) { return 300; }
    }
}
