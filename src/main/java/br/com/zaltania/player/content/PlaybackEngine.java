/*
 * Plays a content schedule inside a host FrameLayout, choosing a main layout plus any overlays and
 * cycling each region's widgets. show() parses the schedule, the layout-code file and the
 * cached-media index on one background thread, and accept() installs them on the main thread and
 * starts a one-second tick. Each tick, evaluate() picks the eligible main layout (or a manual
 * override) and the active overlays, and open() reads each layout file off-thread before present()
 * builds a LayoutRun. A LayoutRun holds one RegionRun per region, and each RegionRun prepares
 * widgets in the background and mounts them on the main thread. Late background results are
 * dropped by comparing the request, revision and attempt counters captured when the work was
 * queued, and public entry points reach the main looper through runOnUi.
 */
package br.com.zaltania.player.content;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.zaltania.player.net.EndpointPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaybackEngine implements AutoCloseable {
    /**
     * Receives engine events; the engine calls every method from a main-thread path, and only
     * fault() and the short played() form must be implemented.
     */
    public interface Observer {
        void fault(String detail);

        default void waitingForLayout(String reason) {
        }

        default void layoutStarted(long layoutId) {
        }

        void played(long layoutId, String widgetId, String type, long start, long end);

        /**
         * The engine itself calls this form from record(); by default it drops the schedule id and
         * forwards to the shorter form.
         */
        default void played(long layoutId, long scheduleId, String widgetId, String type, long start, long end) {
            played(layoutId, widgetId, type, start, end);
        }
    }

    /**
     * Main-looper handler: background work posts its results here, and the tick, completion and
     * widget timers are queued here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so layout reads, schedule parsing and widget preparation run one at a time
     * in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final FrameLayout host;
    private final Observer observer;
    private final WidgetViews views;
    /**
     * Held as one instance so removeCallbacks(tick) cancels exactly the repeating tick that was
     * posted.
     */
    private final Runnable tick = this::tick;
    /**
     * Overlay runs in the order they were presented; dispatch() walks them in reverse so the
     * newest overlay sees input first.
     */
    private final Map<ContentSchedule.Entry, LayoutRun> overlays = new LinkedHashMap<>();
    /**
     * Overlays whose layout file is still being read, kept so evaluate() does not queue a second
     * read for them.
     */
    private final Set<ContentSchedule.Entry> pendingOverlays = new HashSet<>();
    /**
     * Layout id to the elapsedRealtime before which available() reports that layout as missing;
     * set 15 s ahead after a failed read or an empty run.
     */
    private final Map<Long, Long> retryAfter = new HashMap<>();
    /**
     * Schedule id to wall-clock start times of recent plays, appended in present() and pruned to
     * the last hour in withinRate().
     */
    private final Map<Long, ArrayDeque<Long>> playHistory = new HashMap<>();
    /**
     * Criteria set through setCriterion(), read back by the schedule filters through
     * metricValue().
     */
    private final Map<String, Metric> metrics = new HashMap<>();
    private Map<String, Long> layoutCodes = Collections.emptyMap();
    /**
     * Volatile because currentLayoutId() may be read from any thread; -1 while no main layout is
     * shown.
     */
    private volatile long currentLayoutId = -1L;
    private final View.OnLayoutChangeListener onGeometry;
    /**
     * Counter for show() calls; clear() bumps it too, so a parse finishing after stop() or close()
     * carries an outdated id and is dropped.
     */
    private long request;
    /**
     * The last directory and XML asked for; a show() repeating both is ignored until a failure or
     * clear() resets them.
     */
    private File requestedGeneration;
    private String requestedXml;
    /**
     * Canonical directory of the schedule now in use; null before the first accept() and after
     * clear(), which makes available() report nothing.
     */
    private File generation;
    private ContentSchedule schedule;
    /**
     * Bumped whenever in-flight layout reads must be discarded; open() captures it and
     * takePending() compares it.
     */
    private long revision;
    /**
     * Main-layout entry whose file is being read; evaluate() does not open it again while it is
     * set.
     */
    private ContentSchedule.Entry pendingLayout;
    private LayoutRun current;
    private ManualSelection manualLayout;
    private ManualSelection manualOverlay;
    private String waitingMessage;
    /**
     * Position in the rotation plan, taken modulo the plan size; present() adds one for each main
     * layout shown and a "previous" action subtracts two.
     */
    private int rotation;
    private CachedMedia cachedMedia;
    private boolean closed;

    /**
     * Enables both the surface view and the hardware web view options in WidgetViews.
     */
    public PlaybackEngine(Activity activity, FrameLayout host, EndpointPolicy policy, Observer observer) {
        this(activity, host, policy, observer, true, true);
    }

    public PlaybackEngine(Activity activity, FrameLayout host, EndpointPolicy policy,
                          Observer observer, boolean useSurfaceView, boolean hardwareWebView) {
        this.host = Objects.requireNonNull(host);
        this.observer = Objects.requireNonNull(observer);
        this.views = new WidgetViews(Objects.requireNonNull(activity),
                Objects.requireNonNull(policy), useSurfaceView, hardwareWebView);
        // Refits the main layout and every overlay whenever the host's size changes.
        onGeometry = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a new host size is fitted again: resize() lays the frames out anew, which would
            // otherwise call this listener again on every layout pass.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            if (current != null) current.resize();
            for (LayoutRun overlay : overlays.values()) overlay.resize();
        };
        // Removed again in close(); stop() leaves it attached so the engine can be reused by a
        // later show().
        host.addOnLayoutChangeListener(onGeometry);
    }

    /**
     * Loads a schedule: the XML and the library files are parsed on the worker thread, and
     * accept() installs the result only if no newer show(), stop() or close() came in between.
     */
    public void show(File directory, String scheduleXml) {
        runOnUi(() -> {
            if (closed || (Objects.equals(directory, requestedGeneration)
                    && Objects.equals(scheduleXml, requestedXml))) return;
            requestedGeneration = directory;
            requestedXml = scheduleXml;
            long id = ++request;
            io.execute(() -> {
                try {
                    // Canonical form makes the directory comparison in accept() match for any
                    // spelling of the same path, so a reload of the same library keeps the running
                    // layouts.
                    File root = directory.getCanonicalFile();
                    if (!root.isDirectory()) throw new IOException("Biblioteca de conteúdo indisponível");
                    ContentSchedule parsed = ContentSchedule.parse(scheduleXml);
                    Map<String, Long> codes = readLayoutCodes(root);
                    CachedMedia media = CachedMedia.read(root);
                    ui.post(() -> accept(id, root, parsed, codes, media));
                } catch (IOException | RuntimeException e) {
                    ui.post(() -> {
                        // Only the latest request reports; forgetting the requested pair lets the
                        // same directory and XML be retried by a later show().
                        if (!closed && id == request) {
                            requestedGeneration = null;
                            requestedXml = null;
                            observer.fault("Falha ao abrir a agenda: " + message(e));
                        }
                    });
                }
            });
        });
    }

    /**
     * Parses the XML only to surface IOException on a bad schedule; no engine state is touched.
     */
    public static void validateSchedule(String scheduleXml) throws IOException {
        ContentSchedule.parse(scheduleXml);
    }

    /**
     * Immutable value with field-by-field equality, describing how many layouts and overlays a
     * schedule holds and its default layout id.
     */
    public static final class ScheduleSummary {
        private final int layoutCount;
        private final int overlayCount;
        private final long defaultLayoutId;

        public ScheduleSummary(int layoutCount, int overlayCount, long defaultLayoutId) {
            this.layoutCount = layoutCount;
            this.overlayCount = overlayCount;
            this.defaultLayoutId = defaultLayoutId;
        }

        public int layoutCount() { return layoutCount; }

        public int overlayCount() { return overlayCount; }

        public long defaultLayoutId() { return defaultLayoutId; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ScheduleSummary)) return false;
            ScheduleSummary summary = (ScheduleSummary) o;
            return layoutCount == summary.layoutCount && overlayCount == summary.overlayCount
                    && defaultLayoutId == summary.defaultLayoutId;
        }

        @Override
        public final int hashCode() {
            return ScheduleSummaryHash.hash(layoutCount, overlayCount, defaultLayoutId);
        }

        @Override
        public final String toString() {
            return "ScheduleSummary[layoutCount=" + layoutCount + ", overlayCount=" + overlayCount
                    + ", defaultLayoutId=" + defaultLayoutId + "]";
        }
    }

    /**
     * Runs on the caller's thread and touches no engine state.
     */
    public static ScheduleSummary summarizeSchedule(String scheduleXml) throws IOException {
        ContentSchedule parsed = ContentSchedule.parse(scheduleXml);
        return new ScheduleSummary(parsed.layoutCount(), parsed.overlayCount(),
                parsed.defaultLayoutId());
    }

    /**
     * Reads the cached-media index from the given directory on the caller's thread and asks the
     * schedule whether any of its layouts can be played from it; unlike show(), the directory is
     * not made canonical.
     */
    public static boolean hasCachedLayout(File directory, String scheduleXml) throws IOException {
        CachedMedia media = CachedMedia.read(directory);
        ContentSchedule parsed = ContentSchedule.parse(scheduleXml);
        return parsed.hasCachedLayout(media::available);
    }

    /**
     * A duration of zero or less keeps the override until it is replaced or reverted; longer
     * durations are capped at 24 hours in requestOverride().
     */
    public void changeLayout(long layoutId, long durationMillis) {
        runOnUi(() -> requestOverride(layoutId, durationMillis, false));
    }

    public void overlayLayout(long layoutId, long durationMillis) {
        runOnUi(() -> requestOverride(layoutId, durationMillis, true));
    }

    /**
     * Drops both manual selections and re-evaluates at once, so the scheduled layout returns
     * without waiting for the next tick.
     */
    public void revertToSchedule() {
        runOnUi(() -> {
            if (closed) return;
            manualLayout = null;
            manualOverlay = null;
            evaluate(false);
        });
    }

    /**
     * Readable from any thread because the field is volatile.
     */
    public long currentLayoutId() {
        return currentLayoutId;
    }

    /**
     * Ignores blank names, names over 256 chars and values over 4096 chars; expired entries are
     * purged first, a ttl of zero or less removes the metric, and new names are refused once 256
     * are stored, though existing names can still be updated. The ttl is capped at 30 days:
     * ttlSeconds 90 expires 90,000 ms of elapsedRealtime later.
     */
    public void setCriterion(String metric, String value, int ttlSeconds) {
        runOnUi(() -> {
            if (closed || ContentXml.blank(metric) || metric.length() > 256
                    || value.length() > 4096) return;
            metrics.values().removeIf(item -> item.expiresAt() <= SystemClock.elapsedRealtime());
            if (ttlSeconds <= 0) metrics.remove(metric);
            else if (metrics.size() < 256 || metrics.containsKey(metric))
                metrics.put(metric, new Metric(value, SystemClock.elapsedRealtime()
                        + Math.min(ttlSeconds, 30L * 24L * 60L * 60L) * 1_000L));
            evaluate(false);
        });
    }

    /**
     * Offers the code to widget, region and layout actions of the runs on screen first; only when
     * none handles it are the schedule-wide actions for the current time tried against the main
     * layout, with no region context.
     */
    public void triggerWebhook(String code) {
        runOnUi(() -> {
            if (closed || schedule == null || ContentXml.blank(code)) return;
            // Schedule-wide actions need a main layout because execute() resolves targets within a
            // run.
            if (!dispatch("webhook", code, 0f, 0f) && current != null)
                applyActions(schedule.actions(System.currentTimeMillis(), this::metricValue),
                        current, null, "webhook", code);
        });
    }

    /**
     * Takes window coordinates; returns false off the main thread or after close(), and otherwise
     * true only when some action consumed the touch.
     */
    public boolean touchAt(float windowX, float windowY) {
        if (Looper.myLooper() != Looper.getMainLooper() || closed) return false;
        return dispatch("touch", "", windowX, windowY);
    }

    /**
     * Unlike close(), the engine stays usable and a later show() loads again.
     */
    public void stop() {
        runOnUi(this::clear);
    }

    @Override
    public void close() {
        runOnUi(() -> {
            if (closed) return;
            closed = true;
            clear();
            host.removeOnLayoutChangeListener(onGeometry);
            io.shutdownNow();
        });
    }

    /**
     * On the main thread the action runs at once, so a caller there sees the state change before
     * this returns.
     */
    private void runOnUi(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run(); else ui.post(action);
    }

    /**
     * Installs a finished parse if it is still the latest request. A new directory releases every
     * run and clears retry penalties; the same directory keeps the runs on screen and only
     * discards in-flight layout reads so they can be reopened against the new schedule. tick()
     * then evaluates immediately and starts the one-second repeat.
     */
    private void accept(long id, File directory, ContentSchedule parsed,
                        Map<String, Long> parsedLayoutCodes, CachedMedia media) {
        if (closed || request != id) return;
        if (!directory.equals(generation)) {
            releaseRuns();
            retryAfter.clear();
        } else {
            revision++;
            pendingLayout = null;
            pendingOverlays.clear();
        }
        generation = directory;
        schedule = parsed;
        layoutCodes = parsedLayoutCodes;
        cachedMedia = media;
        tick();
    }

    /**
     * Reads the ".layout-codes" properties file mapping action codes to layout ids. A missing
     * file, one over 1 MiB or one that fails to load yields an empty map; entries whose value is
     * not a positive long are dropped, so "promo=42" is kept while "a=0" or "b=x" are skipped.
     */
    private static Map<String, Long> readLayoutCodes(File directory) {
        File file = new File(directory, ".layout-codes");
        if (!file.isFile() || file.length() > 1L << 20) return Collections.emptyMap();
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException e) {
            return Collections.emptyMap();
        }
        Map<String, Long> parsed = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            try {
                long layoutId = Long.parseLong(properties.getProperty(name));
                if (layoutId > 0L && !ContentXml.blank(name)) parsed.put(name, layoutId);
            } catch (NumberFormatException ignored) {
            }
        }
        return parsed;
    }

    /**
     * Needs a loaded generation and a layout file that available() accepts, which also rejects
     * layouts inside their retry window.
     */
    private void requestOverride(long layoutId, long duration, boolean overlay) {
        if (closed || generation == null) return;
        if (layoutId < 0L || !available(layoutId + ".xlf")) {
            observer.fault("Layout " + layoutId + " ainda não está disponível");
            return;
        }
        // Deadline on the elapsedRealtime clock: a 30,000 ms request expires 30 s from now, 0
        // never expires, and two days is cut to 86,400,000 ms.
        long deadline = duration <= 0L ? Long.MAX_VALUE : SystemClock.elapsedRealtime()
                + Math.min(duration, 86_400_000L);
        ManualSelection manual = new ManualSelection(ContentSchedule.Entry.manual(layoutId, 0L),
                deadline);
        // A main-layout override and an overlay override are kept apart, so setting one leaves the
        // other in place.
        if (overlay) manualOverlay = manual; else manualLayout = manual;
        evaluate(false);
    }

    /**
     * Removing first keeps accept() from starting a second repeating chain when a tick is already
     * queued.
     */
    private void tick() {
        ui.removeCallbacks(tick);
        if (closed || schedule == null) return;
        evaluate(false);
        ui.postDelayed(tick, 1_000L);
    }

    /**
     * Chooses the main layout and the overlay set for now; forceNext moves on to the next rotation
     * entry even when the current layout is still eligible.
     */
    private void evaluate(boolean forceNext) {
        if (schedule == null) return;
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // Deadlines are elapsedRealtime values; Long.MAX_VALUE marks a selection that never
        // expires.
        if (manualLayout != null && elapsed >= manualLayout.deadline()) manualLayout = null;
        if (manualOverlay != null && elapsed >= manualOverlay.deadline()) manualOverlay = null;

        // An active manual layout replaces the schedule entirely. The rate test exempts the
        // current unfinished entry: with maxPlaysPerHour 1, present() has already logged the play,
        // so withinRate() alone would drop the layout it is showing.
        List<ContentSchedule.Entry> eligible = manualLayout == null
                ? schedule.layouts(wall, this::available,
                entry -> (current != null && !forceNext && !current.finished
                        && current.entry.equals(entry)) || withinRate(entry, wall),
                this::metricValue)
                : Collections.singletonList(manualLayout.entry());
        // Forgetting a pending entry that is no longer eligible makes takePending() reject its
        // read when it arrives.
        if (pendingLayout != null && !eligible.contains(pendingLayout)) pendingLayout = null;
        if (eligible.isEmpty()) {
            pendingLayout = null;
            releaseCurrent();
            String reason = schedule.layoutCount() == 0 && schedule.defaultLayoutId() < 0L
                    ? "O CMS não enviou layouts na agenda."
                    : "Nenhum layout da agenda pode ser exibido neste horário "
                    + "com os arquivos disponíveis.";
            // The observer hears a waiting reason only when it changes, not once per tick.
            if (!reason.equals(waitingMessage)) {
                waitingMessage = reason;
                observer.waitingForLayout(reason);
            }
        } else if (forceNext || current == null || current.finished
                || !eligible.contains(current.entry)) {
            // floorMod keeps a rotation pushed below zero in range: with plan [A, A, B], rotation
            // 4 selects index 1 (A) and rotation -1 selects index 2 (B).
            List<ContentSchedule.Entry> rotation = rotationPlan(eligible);
            ContentSchedule.Entry selected = rotation.get(
                    Math.floorMod(this.rotation, rotation.size()));
            // An entry already being read is not queued again while its read is in flight.
            if (available(selected.layoutId() + ".xlf") && !selected.equals(pendingLayout)) open(selected, false);
        }

        // The manual overlay is added alongside the scheduled ones; overlays that dropped out are
        // closed and removed, and new ones are opened unless already shown or pending.
        List<ContentSchedule.Entry> activeOverlays = new ArrayList<>(
                schedule.overlays(wall, this::available, this::metricValue));
        if (manualOverlay != null) activeOverlays.add(manualOverlay.entry());
        pendingOverlays.retainAll(activeOverlays);
        Iterator<Map.Entry<ContentSchedule.Entry, LayoutRun>> iterator = overlays.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ContentSchedule.Entry, LayoutRun> item = iterator.next();
            if (!activeOverlays.contains(item.getKey())) {
                item.getValue().close();
                iterator.remove();
            }
        }
        for (ContentSchedule.Entry overlay : activeOverlays) {
            if (!overlays.containsKey(overlay) && !pendingOverlays.contains(overlay)
                    && available(overlay.layoutId() + ".xlf")) open(overlay, true);
        }
    }

    /**
     * Null when the metric is unset or past its expiry; expired entries stay stored until the next
     * setCriterion() purges them.
     */
    private String metricValue(String name) {
        Metric metric = metrics.get(name);
        return metric != null && metric.expiresAt() > SystemClock.elapsedRealtime()
                ? metric.value() : null;
    }

    /**
     * Offers an event to the runs on screen: overlays newest first, then the main layout. Within a
     * run, regions are tried last to first, each region's widget actions before its own, then the
     * layout's actions; the first action that executes ends the search. Touches skip runs and
     * regions whose view does not contain the point, while webhooks visit all of them.
     */
    private boolean dispatch(String trigger, String targetId, float windowX, float windowY) {
        List<LayoutRun> dispatchOrder = new ArrayList<>(overlays.values());
        Collections.reverse(dispatchOrder);
        if (current != null) dispatchOrder.add(current);
        for (LayoutRun run : dispatchOrder) {
            if (trigger.equals("touch") && !inside(run.frame, windowX, windowY)) continue;
            List<RegionRun> regions = new ArrayList<>(run.regions);
            Collections.reverse(regions);
            for (RegionRun region : regions) {
                if (trigger.equals("touch") && !inside(region.viewport, windowX, windowY)) continue;
                if (region.widget != null && applyActions(region.widget.actions(), run, region,
                        trigger, targetId)) return true;
                if (applyActions(region.region.actions(), run, region, trigger, targetId)) return true;
            }
            if (applyActions(run.layout.actions(), run, null, trigger, targetId)) return true;
        }
        return false;
    }

    /**
     * An action matches when its trigger matches, a webhook's code equals the target id, and a
     * widget- or region-sourced action has that kind of context whose id equals the action's
     * source id (a blank source id accepts any). Returns after the first action that executes.
     */
    private boolean applyActions(List<ContentAction> actions, LayoutRun run, RegionRun context,
                                 String trigger, String targetId) {
        for (ContentAction action : actions) {
            if (!action.trigger().equals(trigger)
                    || (trigger.equals("webhook") && !action.code().equals(targetId))
                    || (action.source().equals("widget")
                    && (context == null || context.widget == null
                    || (!ContentXml.blank(action.sourceId())
                    && !action.sourceId().equals(context.widget.id()))))
                    || (action.source().equals("region")
                    && (context == null || (!ContentXml.blank(action.sourceId())
                    && !action.sourceId().equals(context.region.id())))
                    )) continue;
            if (execute(action, run, context)) return true;
        }
        return false;
    }

    /**
     * The target region is the context region when the target id is blank or "0"; otherwise it is
     * the run's region with that id, or null when none has it.
     */
    private boolean execute(ContentAction action, LayoutRun run, RegionRun context) {
        RegionRun target = context;
        if (!ContentXml.blank(action.targetId()) && !action.targetId().equals("0")) {
            target = null;
            for (RegionRun candidate : run.regions) if (action.targetId().equals(candidate.region.id())) {
                target = candidate;
                break;
            }
        }
        switch (action.action()) {
            case "previous":
            case "next":
                boolean previous = action.action().equals("previous");
                // Screen navigation re-runs selection with forceNext. Rotation already points one
                // past the layout shown, so "previous" subtracts two: shown at index 3, rotation
                // is 4, and it falls to 2.
                if (action.target().equals("screen") && current != null) {
                    if (previous) rotation -= 2;
                    // Clearing the pending entry lets a layout whose read is in flight be chosen
                    // and queued again.
                    pendingLayout = null;
                    evaluate(true);
                    return true;
                }
                if (target != null) {
                    target.step(previous);
                    return true;
                }
                break;
            case "navWidget":
                // The target region gets the widget first; a screen-wide action then tries every
                // other region of the run.
                if (target != null && target.select(action.widgetId())) return true;
                if (action.target().equals("screen")) for (RegionRun candidate : run.regions)
                    if (candidate != target && candidate.select(action.widgetId())) return true;
                break;
            case "navLayout":
            case "navToLayout":
                // Look up the layout code first, then fall back to a numeric layout id.
                Long code = layoutCodes.get(action.layoutCode());
                // Either path turns the jump into a manual main-layout selection with no deadline,
                // which holds until it is replaced, reverted or cleared.
                if (code != null && available(code + ".xlf")) {
                    requestOverride(code, 0L, false);
                    return true;
                }
                try {
                    long legacyId = Long.parseLong(action.layoutCode());
                    if (legacyId >= 0L && available(legacyId + ".xlf")) {
                        requestOverride(legacyId, 0L, false);
                        return true;
                    }
                } catch (NumberFormatException ignored) {
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Compares against the view's on-window rectangle with the right and bottom edges excluded.
     */
    private static boolean inside(View view, float windowX, float windowY) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return windowX >= location[0] && windowX < location[0] + view.getWidth()
                && windowY >= location[1] && windowY < location[1] + view.getHeight();
    }

    /**
     * A limit of zero means unlimited and no history means never played. Older entries are pruned
     * against the wall clock: with a limit of 3 and plays 70, 20 and 5 minutes ago, the first is
     * removed and 2 < 3 allows another play.
     */
    private boolean withinRate(ContentSchedule.Entry entry, long now) {
        if (entry.maxPlaysPerHour() == 0) return true;
        ArrayDeque<Long> plays = playHistory.get(entry.scheduleId());
        if (plays == null) return true;
        while (!plays.isEmpty() && plays.peekFirst() <= now - 3_600_000L) plays.removeFirst();
        return plays.size() < entry.maxPlaysPerHour();
    }

    /**
     * Entries without a group appear once; grouped entries repeat playCount times, at most 20. An
     * ungrouped A and a grouped B with playCount 3 give [A, B, B, B].
     */
    private static List<ContentSchedule.Entry> rotationPlan(List<ContentSchedule.Entry> entries) {
        List<ContentSchedule.Entry> plan = new ArrayList<>();
        for (ContentSchedule.Entry entry : entries) {
            int count = ContentXml.blank(entry.group()) ? 1 : Math.min(20, entry.playCount());
            for (int index = 0; index < count; index++) plan.add(entry);
        }
        return plan;
    }

    /**
     * Layout files named by a numeric id are also refused during their retry window; every other
     * answer comes from the cached-media index.
     */
    private boolean available(String fileName) {
        // clear() nulls generation and cachedMedia together, so this check also keeps cachedMedia
        // from being used after a clear.
        if (generation == null) return false;
        if (fileName.endsWith(".xlf")) try {
            long layoutId = Long.parseLong(fileName.substring(0, fileName.length() - 4));
            if (SystemClock.elapsedRealtime() < retryAfter.getOrDefault(layoutId, 0L)) return false;
        } catch (NumberFormatException ignored) {
        }
        return cachedMedia.available(fileName);
    }

    /**
     * Marks the entry pending before queuing the read, and captures revision and generation so the
     * result is checked and built against the library it was read from.
     */
    private void open(ContentSchedule.Entry entry, boolean overlay) {
        if (overlay) pendingOverlays.add(entry);
        else pendingLayout = entry;
        long id = revision;
        File activeGeneration = generation;
        io.execute(() -> {
            try {
                File path = ContentXml.contained(activeGeneration, entry.layoutId() + ".xlf");
                ContentLayout parsed = ContentLayout.read(path);
                // A layout without regions counts as a failed read.
                if (parsed.regions().isEmpty()) throw new IOException("Layout sem regiões");
                ui.post(() -> present(id, entry, overlay, parsed, activeGeneration));
            } catch (IOException | RuntimeException e) {
                // A failed read blocks the layout for 15 s and re-evaluates, so the rotation can
                // move to another entry.
                ui.post(() -> {
                    if (!takePending(id, entry, overlay)) return;
                    retryAfter.put(entry.layoutId(), SystemClock.elapsedRealtime() + 15_000L);
                    observer.fault("Layout " + entry.layoutId() + ": " + message(e));
                    evaluate(false);
                });
            }
        });
    }

    /**
     * Consumes the pending mark, returning true only when the result still belongs to the current
     * revision and the entry is still pending.
     */
    private boolean takePending(long id, ContentSchedule.Entry entry, boolean overlay) {
        if (closed || revision != id) return false;
        if (overlay) return pendingOverlays.remove(entry);
        if (!entry.equals(pendingLayout)) return false;
        pendingLayout = null;
        return true;
    }

    /**
     * Overlays are appended on top; a new main layout replaces the old one and is inserted at
     * index 0 so it stays beneath any overlays.
     */
    private void present(long id, ContentSchedule.Entry entry, boolean overlay,
                         ContentLayout parsed, File activeGeneration) {
        if (!takePending(id, entry, overlay)) return;
        LayoutRun run = new LayoutRun(entry, parsed, activeGeneration, overlay);
        if (overlay) {
            overlays.put(entry, run);
            host.addView(run.frame);
        } else {
            releaseCurrent();
            current = run;
            currentLayoutId = entry.layoutId();
            waitingMessage = null;
            observer.layoutStarted(entry.layoutId());
            rotation++;
            // Plays are logged only for rate-limited entries, at the moment the layout is
            // presented.
            if (entry.maxPlaysPerHour() > 0) playHistory.computeIfAbsent(entry.scheduleId(),
                    ignored -> new ArrayDeque<>()).addLast(System.currentTimeMillis());
            host.addView(run.frame, 0);
        }
        run.begin();
    }

    private void releaseCurrent() {
        if (current != null) current.close();
        current = null;
        currentLayoutId = -1L;
    }

    /**
     * Bumping revision discards every layout read still in flight before the runs are closed.
     */
    private void releaseRuns() {
        revision++;
        pendingLayout = null;
        pendingOverlays.clear();
        releaseCurrent();
        for (LayoutRun overlay : overlays.values()) overlay.close();
        overlays.clear();
    }

    /**
     * Bumping request discards a schedule parse still in flight, and all per-schedule state is
     * reset so the next show() starts afresh.
     */
    private void clear() {
        request++;
        ui.removeCallbacks(tick);
        releaseRuns();
        generation = null;
        cachedMedia = null;
        requestedGeneration = null;
        requestedXml = null;
        schedule = null;
        layoutCodes = Collections.emptyMap();
        manualLayout = null;
        manualOverlay = null;
        waitingMessage = null;
        retryAfter.clear();
        playHistory.clear();
        metrics.clear();
        rotation = 0;
    }

    /**
     * Reports only a play with a known start, a positive duration and a positive layout id; a
     * start of 0 means the content never began.
     */
    private void record(ContentSchedule.Entry entry, String widgetId, String type, long start) {
        long end = System.currentTimeMillis();
        if (start > 0L && end > start && entry.layoutId() > 0L)
            observer.played(entry.layoutId(), entry.scheduleId(), widgetId, type, start, end);
    }

    /**
     * Falls back to the exception's class name when it carries no message.
     */
    private static String message(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /**
     * Blank or unparsable colors give the fallback.
     */
    private static int color(String value, int fallback) {
        if (ContentXml.blank(value)) return fallback;
        try { return Color.parseColor(value); } catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * Transition length in ms, with 400 passed to ContentXml.number as the fallback and the result
     * clamped to 0..10,000, so "25000" gives 10,000.
     */
    private static long transition(ContentLayout.Widget widget, String option) {
        return (long) Math.max(0.0, Math.min(10_000.0,
                ContentXml.number(widget.option(option), 400.0)));
    }

    /**
     * Rounded size clamped to 1..16,384, so a view is never given a zero or negative size; 0.3
     * becomes 1.
     */
    private static int dimension(double pixels) {
        return (int) Math.max(1, Math.min(16_384, Math.round(pixels)));
    }

    /**
     * Rounded offset clamped to -16,384..16,384; negatives are kept so regions can start
     * off-frame.
     */
    private static int position(double pixels) {
        return (int) Math.max(-16_384, Math.min(16_384, Math.round(pixels)));
    }

    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Manual layout or overlay override, with its deadline on the elapsedRealtime clock.
     */
    private static final class ManualSelection {
        private final ContentSchedule.Entry entry;
        private final long deadline;

        private ManualSelection(ContentSchedule.Entry entry, long deadline) {
            this.entry = entry;
            this.deadline = deadline;
        }

        public ContentSchedule.Entry entry() { return entry; }

        public long deadline() { return deadline; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ManualSelection)) return false;
            ManualSelection selection = (ManualSelection) o;
            return deadline == selection.deadline && Objects.equals(entry, selection.entry);
        }

        @Override
        public final int hashCode() {
            return ManualSelectionHash.hash(deadline, entry);
        }

        @Override
        public final String toString() {
            return "ManualSelection[entry=" + entry + ", deadline=" + deadline + "]";
        }
    }

    /**
     * Criterion value with its expiry on the elapsedRealtime clock.
     */
    private static final class Metric {
        private final String value;
        private final long expiresAt;
        private Metric(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
        public String value() { return value; }
        public long expiresAt() { return expiresAt; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Metric)) return false;
            Metric metric = (Metric) o;
            return expiresAt == metric.expiresAt && Objects.equals(value, metric.value);
        }

        @Override
        public final int hashCode() {
            return ManualSelectionHash.hash(expiresAt, value);
        }

        @Override
        public final String toString() {
            return "Metric[value=" + value + ", expiresAt=" + expiresAt + "]";
        }
    }

    /**
     * One layout on screen, as the main layout or an overlay: owns the frame, its region runners
     * and the completion timer; its own closed flag stops late callbacks after close().
     */
    private final class LayoutRun {
        final ContentSchedule.Entry entry;
        final ContentLayout layout;
        final File library;
        final CachedMedia media;
        final boolean overlay;
        final FrameLayout frame = new FrameLayout(host.getContext());
        final List<RegionRun> regions = new ArrayList<>();
        /**
         * One instance, so checkCycle() and close() can cancel the pending completion.
         */
        final Runnable completion = this::finish;
        /**
         * Wall-clock start of the first widget, used for statistics; startedElapsed is the
         * monotonic start used for the one-second minimum.
         */
        long started;
        long startedElapsed;
        boolean finished;
        boolean closed;
        /**
         * Set once a widget mounts or the background bitmap loads; finish() treats a run that
         * never set it as having no playable media.
         */
        boolean mountedContent;

        LayoutRun(ContentSchedule.Entry entry, ContentLayout layout, File library, boolean overlay) {
            this.entry = entry;
            this.layout = layout;
            this.library = library;
            // The media index is captured here so the run keeps using it after clear() sets the
            // engine's copy to null.
            media = cachedMedia;
            this.overlay = overlay;
        }

        /**
         * Background first so the region views added after it draw on top; resize() before
         * advance() so viewports carry their scaled layout params. Only a main layout with a
         * scheduled duration gets a completion timer; overlays run until evaluate() closes them.
         */
        void begin() {
            startedElapsed = SystemClock.elapsedRealtime();
            frame.setBackgroundColor(color(layout.backgroundColor(),
                    overlay ? Color.TRANSPARENT : Color.BLACK));
            frame.setClipChildren(true);
            if (!ContentXml.blank(layout.backgroundFile())) background();
            for (ContentLayout.Region region : layout.regions()) {
                RegionRun runner = new RegionRun(this, region);
                regions.add(runner);
                frame.addView(runner.viewport);
            }
            resize();
            for (RegionRun run : regions) run.advance();
            if (!overlay && entry.durationMillis() > 0L) ui.postDelayed(completion, entry.durationMillis());
        }

        /**
         * Scales the layout to fit the host, keeping its aspect and centering it. A 1920x1080
         * layout in a 1280x800 host gets scale min(0.667, 0.741) = 0.667, a 1280x720 frame, and a
         * region at left 960 moves to 640.
         */
        void resize() {
            double scale = Math.min(Math.max(1, host.getWidth()) / (double) layout.width(),
                    Math.max(1, host.getHeight()) / (double) layout.height());
            int width = dimension(layout.width() * scale), height = dimension(layout.height() * scale);
            frame.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            for (RegionRun run : regions) {
                ContentLayout.Region region = run.region;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        dimension(region.width() * scale), dimension(region.height() * scale));
                params.leftMargin = position(region.left() * scale);
                params.topMargin = position(region.top() * scale);
                run.viewport.setLayoutParams(params);
            }
        }

        /**
         * Adds a stretched image view behind the regions and decodes the bitmap off-thread at the
         * layout's size; a failed load reports a fault and leaves mountedContent unset.
         */
        void background() {
            ImageView image = new ImageView(host.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.addView(image, full());
            io.execute(() -> {
                try {
                    File path = WidgetViews.localFile(media, layout.backgroundFile(), "");
                    Bitmap bitmap = WidgetViews.bitmap(path, layout.width(), layout.height());
                    ui.post(() -> {
                        if (!closed && bitmap != null) {
                            mountedContent = true;
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    ui.post(() -> {
                        if (!closed) observer.fault(
                                "Fundo do layout " + entry.layoutId() + " indisponível");
                    });
                }
            });
        }

        /**
         * Called as regions finish their first cycle; only a main layout whose regions have all
         * cycled may finish early.
         */
        void checkCycle() {
            if (overlay || finished || !regions.stream().allMatch(region -> region.completedCycle)) return;
            // A scheduled duration owns the layout once content was shown; otherwise
            // finish no sooner than one second after the layout started.
            if (entry.durationMillis() > 0L && mountedContent) return;
            // Ensures at least one second on screen: all regions done 300 ms after start gives a
            // 700 ms delay, after 2 s gives 0.
            long minimum = Math.max(0L, 1_000L - (SystemClock.elapsedRealtime() - startedElapsed));
            // Replacing the posted completion leaves a single pending finish().
            ui.removeCallbacks(completion);
            ui.postDelayed(completion, minimum);
        }

        void recordStart(long timestamp) {
            // Keeps the earliest start across all regions.
            if (started == 0L) started = timestamp;
        }

        /**
         * Only the current main layout triggers a change; an overlay or a replaced run just marks
         * itself finished.
         */
        void finish() {
            if (closed || finished) return;
            finished = true;
            if (current == this) {
                // A layout that showed nothing is blocked for 15 s, and a manual override pointing
                // at it is dropped so it is not reopened at once.
                if (!mountedContent) {
                    retryAfter.put(entry.layoutId(), SystemClock.elapsedRealtime() + 15_000L);
                    if (manualLayout != null && manualLayout.entry().equals(entry)) manualLayout = null;
                    observer.fault("Layout " + entry.layoutId()
                            + " sem mídia disponível para reprodução.");
                }
                evaluate(true);
            }
        }

        /**
         * Idempotent; records layout statistics using the first widget start, which record()
         * ignores when still 0.
         */
        void close() {
            if (closed) return;
            closed = true;
            ui.removeCallbacks(completion);
            for (RegionRun region : regions) region.close();
            host.removeView(frame);
            if (layout.statistics()) record(entry, "", "layout", started);
        }
    }

    /**
     * Plays one region's widgets in order: index is the next widget to try, attempt invalidates
     * async work for replaced widgets, and completedCycle marks the first full pass.
     */
    private final class RegionRun {
        final LayoutRun layout;
        final ContentLayout.Region region;
        final FrameLayout viewport = new FrameLayout(host.getContext());
        /**
         * Single Runnable instances so releaseWidget() can cancel both timers.
         */
        final Runnable timer = this::advance;
        final Runnable exit = this::exitAnimation;
        int index;
        long attempt;
        long started;
        boolean completedCycle;
        boolean closed;
        ContentLayout.Widget widget;
        WidgetViews.Mounted mounted;

        RegionRun(LayoutRun layout, ContentLayout.Region region) {
            this.layout = layout;
            this.region = region;
            viewport.setClipChildren(true);
        }

        /**
         * Releases the current widget, then scans at most one full lap from index for an active
         * widget, marking the cycle complete on wrap. With 3 widgets, index 2, widget 2 inactive
         * and widget 0 active: index reaches 3, wraps to 0, the cycle completes, and widget 0 is
         * prepared with index 1.
         */
        void advance() {
            if (closed || layout.closed) return;
            releaseWidget();
            long time = System.currentTimeMillis();
            int count = region.widgets().size();
            for (int scanned = 0; scanned < count; scanned++) {
                if (index >= count) {
                    index = 0;
                    completeCycle();
                }
                ContentLayout.Widget next = region.widgets().get(index++);
                if (next.active(time)) {
                    prepare(next);
                    return;
                }
            }
            // With no active widget, or none at all, the region still counts as cycled and
            // rechecks after a second.
            completeCycle();
            ui.postDelayed(timer, 1_000L);
        }

        /**
         * index already points past the widget shown, so going back subtracts two: showing widget
         * 1 of 4 leaves index 2, and backward makes it 0.
         */
        void step(boolean backward) {
            if (backward && !region.widgets().isEmpty()) index = Math.floorMod(index - 2,
                    region.widgets().size());
            advance();
        }

        /**
         * Points index at the first widget with that id and advances; if that widget is inactive
         * now, the scan moves on to the next active one.
         */
        boolean select(String widgetId) {
            for (int candidate = 0; candidate < region.widgets().size(); candidate++)
                if (region.widgets().get(candidate).id().equals(widgetId)) {
                    index = candidate;
                    advance();
                    return true;
                }
            return false;
        }

        /**
         * Uses the viewport's laid-out size when known, else the region's unscaled size, since
         * views have no size until the first layout pass.
         */
        void prepare(ContentLayout.Widget next) {
            long id = ++attempt;
            int width = viewport.getWidth() > 1 ? viewport.getWidth() : dimension(region.width());
            int height = viewport.getHeight() > 1 ? viewport.getHeight() : dimension(region.height());
            io.execute(() -> {
                try {
                    WidgetViews.Prepared prepared = views.prepare(
                            layout.library, layout.media, layout.entry.layoutId(), region.id(),
                            next, width, height);
                    ui.post(() -> mount(id, next, prepared));
                } catch (IOException | RuntimeException e) {
                    ui.post(() -> {
                        if (valid(id)) skip(next, message(e));
                    });
                }
            });
        }

        /**
         * Mounts a prepared widget if the attempt is still current. The start, completion and
         * error callbacks each check the attempt too, so a replaced widget cannot advance the
         * region or report.
         */
        void mount(long id, ContentLayout.Widget next, WidgetViews.Prepared prepared) {
            if (!valid(id)) return;
            try {
                started = 0L;
                mounted = views.mount(next, prepared, () -> {
                    if (valid(id) && started == 0L) {
                        started = System.currentTimeMillis();
                        layout.recordStart(started);
                    }
                }, () -> ui.post(() -> {
                    if (valid(id)) advance();
                }), detail -> {
                    if (valid(id)) observer.fault("Widget " + next.id() + ": " + detail);
                });
                widget = next;
                viewport.addView(mounted.view(), full());
                layout.mountedContent = true;
                if (next.option("transIn").equalsIgnoreCase("fadeIn")) {
                    mounted.view().setAlpha(0f);
                    mounted.view().animate().alpha(1f)
                            .setDuration(transition(next, "transInDuration")).start();
                }
                long duration = next.durationMillis();
                // A zero duration falls back by type: two hours for video and audio, one minute
                // for streams, ten seconds otherwise.
                if (duration == 0L) {
                    duration = switch (prepared.type()) {
                        case "video", "localvideo", "audio" -> 2L * 60L * 60L * 1_000L;
                        case "hls", "stream" -> 60L * 1_000L;
                        default -> 10L * 1_000L;
                    };
                }

                long exitTransition = transition(next, "transOutDuration");
                // The fade-out starts so that it ends with the widget: duration 10,000 and
                // transOutDuration 400 start it at 9,600 ms.
                if (next.option("transOut").equalsIgnoreCase("fadeOut"))
                    ui.postDelayed(exit, Math.max(0L, duration - exitTransition));
                ui.postDelayed(timer, duration);
            } catch (IOException | RuntimeException e) {
                skip(next, message(e));
            }
        }

        /**
         * True only for the newest prepare/mount of a region and layout still open.
         */
        boolean valid(long id) {
            return !closed && !layout.closed && attempt == id;
        }

        /**
         * Reports the widget and moves to the next one after 500 ms; index already points past the
         * failed widget.
         */
        void skip(ContentLayout.Widget next, String detail) {
            observer.fault("Layout " + layout.entry.layoutId() + ", região " + region.id()
                    + ", widget " + next.id() + ": " + detail);
            ui.postDelayed(timer, 500L);
        }

        /**
         * Only the first completed pass of a region reaches checkCycle().
         */
        void completeCycle() {
            if (completedCycle) return;
            completedCycle = true;
            layout.checkCycle();
        }

        void exitAnimation() {
            if (mounted != null && widget != null) mounted.view().animate().alpha(0f)
                    .setDuration(transition(widget, "transOutDuration")).start();
        }

        /**
         * Bumping attempt first invalidates in-flight preparation and the old widget's callbacks;
         * statistics are recorded only when both the widget and the layout enable them.
         */
        void releaseWidget() {
            attempt++;
            ui.removeCallbacks(timer);
            ui.removeCallbacks(exit);
            if (mounted == null) return;
            if (widget != null && widget.statistics() && layout.layout.statistics())
                record(layout.entry, widget.id(), "media", started);
            mounted.view().animate().cancel();
            viewport.removeView(mounted.view());
            mounted.release();
            mounted = null;
            widget = null;
        }

        void close() {
            closed = true;
            releaseWidget();
        }
    }
}
