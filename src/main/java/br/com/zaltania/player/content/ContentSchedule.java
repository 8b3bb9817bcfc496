/*
 * Turns a schedule XML document into in-memory lists of layout entries, overlay entries and timed
 * actions, plus one optional default layout, then answers which of them apply at a given instant.
 * parse builds the lists once, and the query methods only read them afterwards. Layout and overlay
 * queries share highestPriority, which keeps only the eligible entries tied at the top priority;
 * actions apply the same tie rule to their own list. Callers pass in a predicate telling which
 * files are on disk and a function giving the current value of each criterion metric, so the same
 * snapshot can be queried again as time, cache and readings change.
 */
package br.com.zaltania.player.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.w3c.dom.Element;

/** Compiled CMS schedule snapshot. */
final class ContentSchedule {
    /**
     * Scheduled layouts in document order; entries that fail to parse come back as null and add
     * leaves them out.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final List<Entry> overlays = new ArrayList<>();
    private final List<ScheduledAction> actions = new ArrayList<>();
    /**
     * The default layout, or null when the document has none that parses; a later valid default
     * element replaces an earlier one.
     */
    private Entry fallback;

    static ContentSchedule parse(String xml) throws IOException {
        Element root = ContentXml.read(xml);
        // Any other root name is rejected, so an unrelated document never yields an empty
        // schedule.
        if (!ContentXml.elementName(root).equals("schedule")) {
            throw new IOException("Agenda sem elemento schedule");
        }
        ContentSchedule schedule = new ContentSchedule();
        for (Element child : ContentXml.children(root)) {
            switch (ContentXml.elementName(child)) {
                // A layout that entry rejects, because of a bad id or an empty time window,
                // returns null and add skips it.
                case "layout" -> add(schedule.entries, entry(child, false));
                case "default" -> {
                    // Passing true ignores any time window, so the default is valid at every
                    // instant.
                    Entry entry = entry(child, true);
                    if (entry != null) {
                        schedule.fallback = entry;
                    }
                }
                case "overlays" -> {
                    for (Element overlay : ContentXml.children(child)) {
                        add(schedule.overlays, entry(overlay, false));
                    }
                }
                case "actions" -> {
                    for (Element actionElement : ContentXml.children(child)) {
                        // Geo-aware actions are dropped here and never reach actions().
                        if (actionElement.getAttribute("isGeoAware").equals("1")) {
                            continue;
                        }
                        long start = ContentXml.time(
                                ContentXml.attribute(actionElement, "fromdt", "fromDt"),
                                Long.MIN_VALUE,
                                Long.MAX_VALUE);
                        long end = ContentXml.time(
                                ContentXml.attribute(actionElement, "todt", "toDt"),
                                Long.MAX_VALUE,
                                Long.MIN_VALUE);
                        // Actions with an empty or inverted window are discarded, the same rule
                        // entry applies to layouts.
                        if (start < end) {
                            schedule.actions.add(new ScheduledAction(
                                    ContentAction.scheduled(actionElement),
                                    start,
                                    end,
                                    ContentXml.integer(actionElement.getAttribute("priority"), 0),
                                    readCriteria(actionElement)));
                        }
                    }
                }
                // Unknown child elements are ignored.
                default -> {
                }
            }
        }
        return schedule;
    }

    int layoutCount() {
        return entries.size();
    }

    int overlayCount() {
        return overlays.size();
    }

    long defaultLayoutId() {
        return fallback == null ? -1L : fallback.layoutId();
    }

    /**
     * Checks file presence only, ignoring time windows, criteria and geofencing; it is true if the
     * default or any layout has its .xlf and all its dependencies available.
     */
    boolean hasCachedLayout(Predicate<String> available) {
        return fallback != null && fallback.cached(available)
                || entries.stream().anyMatch(entry -> entry.cached(available));
    }

    List<Entry> layouts(
            long now,
            Predicate<String> available,
            Predicate<Entry> allowGeofence,
            Function<String, String> criterionValue) {
        List<Entry> selected = highestPriority(entries, now, available, allowGeofence, criterionValue);
        // The default is offered only when no scheduled layout qualifies and the default is itself
        // eligible, that is not geofenced, cached and matching its criteria.
        if (selected.isEmpty() && fallback != null && fallback.eligible(now, available, criterionValue)) {
            return Collections.singletonList(fallback);
        }
        return selected;
    }

    List<Entry> overlays(
            long now,
            Predicate<String> available,
            Function<String, String> criterionValue) {
        // Overlays get no geofence predicate; eligible alone decides.
        return highestPriority(overlays, now, available, entry -> true, criterionValue);
    }

    List<ContentAction> actions(long now, Function<String, String> criterionValue) {
        List<ContentAction> selected = new ArrayList<>();
        int priority = Integer.MIN_VALUE;
        for (ScheduledAction item : actions) {
            // The window is half-open: an action with start 100 and end 200 runs at 100 and at 199
            // but not at 200. Lower-priority items are skipped before their criteria are
            // evaluated.
            if (now < item.start() || now >= item.end() || item.priority() < priority) {
                continue;
            }
            // An action with no criteria always matches, since allMatch on an empty stream is
            // true.
            boolean matches = item.criteria().stream()
                    .allMatch(criterion -> criterion.matches(criterionValue.apply(criterion.metric())));
            if (!matches) {
                continue;
            }
            if (item.priority() > priority) {
                selected.clear();
                priority = item.priority();
            }
            selected.add(item.action());
        }
        return selected;
    }

    /**
     * Single pass that keeps every eligible entry sharing the highest priority seen so far. For
     * priorities 1, 3, 3, 2 in order, the list holds the 1, is cleared for the first 3, gets the
     * second 3 appended, and the 2 is skipped, leaving both 3s in source order.
     */
    private List<Entry> highestPriority(
            List<Entry> source,
            long now,
            Predicate<String> available,
            Predicate<Entry> allowGeofence,
            Function<String, String> criterionValue) {
        List<Entry> selected = new ArrayList<>();
        int priority = Integer.MIN_VALUE;
        for (Entry entry : source) {
            if (!entry.eligible(now, available, criterionValue) || entry.priority() < priority
                    || !allowGeofence.test(entry)) {
                continue;
            }
            if (entry.priority() > priority) {
                selected.clear();
                priority = entry.priority();
            }
            selected.add(entry);
        }
        return selected;
    }

    private static Entry entry(Element element, boolean fallback) {
        // The id can arrive as a file name such as 12.xlf; the suffix is stripped
        // case-insensitively, so 12.XLF also gives 12.
        String layoutValue = ContentXml.attribute(element, "file", "layoutId").trim();
        if (layoutValue.toLowerCase(Locale.ROOT).endsWith(".xlf")) {
            layoutValue = layoutValue.substring(0, layoutValue.length() - 4);
        }
        long layoutId = identifier(layoutValue);
        // identifier returns -1 for non-numeric text, so a missing or malformed id drops the
        // entry, and so does any negative id.
        if (layoutId < 0) {
            return null;
        }
        long start = fallback ? Long.MIN_VALUE
                : ContentXml.time(ContentXml.attribute(element, "fromdt", "fromDt"), Long.MIN_VALUE, Long.MAX_VALUE);
        long end = fallback ? Long.MAX_VALUE
                : ContentXml.time(ContentXml.attribute(element, "todt", "toDt"), Long.MAX_VALUE, Long.MIN_VALUE);
        // An entry whose window is empty or inverted could never be eligible, so it is not kept.
        if (start >= end) {
            return null;
        }
        List<String> dependents = new ArrayList<>();
        // Dependencies come from a comma-separated attribute and from the child elements read
        // below, with both spellings accepted and blank items discarded; " a.png, ,b.js" yields
        // a.png and b.js.
        Arrays.stream(ContentXml.attribute(element, "dependents", "dependants").split(",")).map(String::trim)
                .filter(value -> !value.isEmpty()).forEach(dependents::add);
        boolean geofenced = element.getAttribute("isGeoAware").equals("1");
        for (Element child : ContentXml.children(element)) {
            String name = ContentXml.elementName(child);
            if (name.equals("dependents") || name.equals("dependants")) {
                addDependencies(dependents, child);
            }
        }
        boolean cycle = element.getAttribute("cyclePlayback").equals("1");
        // A group key is kept only when cyclePlayback is 1; otherwise the entry's group is empty.
        String group = cycle ? element.getAttribute("groupKey") : "";
        // playCount is clamped to at least 1 and maxPlaysPerHour to at least 0, so a playCount of
        // 0 or -2 becomes 1.
        return new Entry(
                layoutId,
                identifier(ContentXml.attribute(element, "scheduleid", "scheduleId")),
                start,
                end,
                ContentXml.integer(element.getAttribute("priority"), 0),
                ContentXml.seconds(element.getAttribute("duration")),
                Collections.unmodifiableList(dependents),
                geofenced,
                readCriteria(element),
                group,
                Math.max(1, ContentXml.integer(element.getAttribute("playCount"), 1)),
                Math.max(0, ContentXml.integer(element.getAttribute("maxPlaysPerHour"), 0)));
    }

    /**
     * Parses a trimmed decimal long and returns -1 on NumberFormatException, which callers treat
     * as having no id.
     */
    private static long identifier(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    private static void add(List<Entry> entries, Entry entry) {
        if (entry != null) {
            entries.add(entry);
        }
    }

    /**
     * The trimmed text of each child is one dependency name; the children's element names are not
     * checked.
     */
    private static void addDependencies(List<String> values, Element element) {
        for (Element dependent : ContentXml.children(element)) {
            String value = dependent.getTextContent().trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
    }

    private static List<ScheduleCriterion> readCriteria(Element parent) {
        List<ScheduleCriterion> criteria = new ArrayList<>();
        for (Element child : ContentXml.children(parent)) {
            if (ContentXml.elementName(child).equals("criteria")) {
                criteria.add(ScheduleCriterion.read(child));
            }
        }
        // The criteria list is unmodifiable, so code holding an Entry or action cannot alter it.
        return Collections.unmodifiableList(criteria);
    }

    private record ScheduledAction(
            ContentAction action,
            long start,
            long end,
            int priority,
            List<ScheduleCriterion> criteria) {
    }

    record Entry(
            long layoutId,
            long scheduleId,
            long starts,
            long ends,
            int priority,
            long durationMillis,
            List<String> dependencies,
            boolean geofenced,
            List<ScheduleCriterion> criteria,
            String group,
            int playCount,
            int maxPlaysPerHour) {

        /**
         * Eligible means inside the half-open window from starts to ends, not geofenced, with all
         * files present and with every criterion accepting the current metric value; an entry with
         * no criteria has no restriction from them.
         */
        boolean eligible(long now, Predicate<String> available, Function<String, String> criterionValue) {
            return !geofenced && now >= starts && now < ends && cached(available)
                    && criteria.stream().allMatch(
                            criterion -> criterion.matches(criterionValue.apply(criterion.metric())));
        }

        boolean cached(Predicate<String> available) {
            // The layout file name is rebuilt from the numeric id, so id 12 checks 12.xlf; each
            // dependency name is checked as given.
            return available.test(layoutId + ".xlf") && dependencies.stream().allMatch(available);
        }

        /**
         * An ad hoc entry with schedule id -1, an unbounded window and the maximum int priority,
         * so it outranks any scheduled entry placed in the same list.
         */
        static Entry manual(long layoutId, long durationMillis) {
            return new Entry(
                    layoutId,
                    -1L,
                    Long.MIN_VALUE,
                    Long.MAX_VALUE,
                    Integer.MAX_VALUE,
                    durationMillis,
                    Collections.emptyList(),
                    false,
                    Collections.emptyList(),
                    "",
                    1,
                    0);
        }
    }
}
