/*
 * Builds the XML bodies of player telemetry: a log document of trace entries, and a log document
 * of stat elements that summarize plays. Times are kept as local seconds, meaning the zone's
 * wall-clock time counted as if it were UTC, so bucket arithmetic and formatting need no zone.
 * StatBatch groups plays by Bucket in first-seen order and refuses a play once the estimated
 * output would exceed its character budget. It also records the ids of the plays it accepts. Every
 * attribute and text value is entity-escaped on output.
 */
package br.com.zaltania.player.control;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class TelemetryPayload {
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    private static final Pattern URL =
            Pattern.compile("(?i)\\b(?:https?|wss?|tcp)://[^\\s\"<>]+");
    private static final Pattern CREDENTIAL =
            Pattern.compile("(?i)(\\b(?:serverKey|hardwareKey|cmsKey|apiKey|token|password|authorization)\\b[\"']?\\s*[=:]\\s*)[^,;]+");

    private TelemetryPayload() {}

    /**
     * Reads the instant as wall-clock time in the zone, then counts it at UTC offset; for example,
     * epoch 0 in a zone at UTC-3 gives -10800.
     */
    static long localSecond(long epochMillis, ZoneId zone) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone)
                .toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * INDIVIDUAL has no cutoff; otherwise this returns the start of the bucket holding now, so
     * 14:35 local under HOURLY gives 14:00.
     */
    static long cutoffExclusive(Mode mode, ZoneId zone, Instant now) {
        return mode == Mode.INDIVIDUAL
                ? Long.MAX_VALUE
                : mode.startOfBucket(localSecond(now.toEpochMilli(), zone));
    }

    /**
     * Dates are converted with the zone; category, method and message are only escaped here, not
     * truncated.
     */
    static String logs(List<Log> logs, ZoneId zone) {
        StringBuilder xml = new StringBuilder("<log>");
        for (Log item : logs) {
            xml.append("<trace");
            attribute(xml, "date", date(item.date(), zone));
            attribute(xml, "category", item.category());
            xml.append("><method>");
            escaped(xml, item.method());
            xml.append("</method><message>");
            escaped(xml, item.message());
            xml.append("</message></trace>");
        }
        return xml.append("</log>").toString();
    }

    /**
     * Truncates first, then masks URLs, then keeps each key and separator (group 1) while
     * replacing the value up to the next comma or semicolon.
     */
    static String sanitizeLog(String text, int limit) {
        String safe = bounded(text, limit);
        safe = URL.matcher(safe).replaceAll("[endereço]");
        return CREDENTIAL.matcher(safe).replaceAll("$1[removido]");
    }

    // Truncates to the limit and keeps only characters that are valid in XML 1.0.
    static String bounded(String value, int limit) {
        // A null value yields an empty string.
        if (value == null) return "";
        StringBuilder result = new StringBuilder(Math.min(value.length(), limit));
        int offset = 0;
        while (offset < value.length() && result.length() < limit) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // A supplementary code point needs two chars; if only one slot is left, the loop stops
            // rather than splitting the surrogate pair.
            if (result.length() + Character.charCount(codePoint) > limit) break;
            // Other control characters, lone surrogates, U+FFFE and U+FFFF are dropped and do not
            // count toward the limit.
            if (codePoint == '\t' || codePoint == '\n' || codePoint == '\r'
                    || codePoint >= 0x20 && codePoint <= 0xD7FF
                    || codePoint >= 0xE000 && codePoint <= 0xFFFD
                    || codePoint >= 0x10000 && codePoint <= 0x10FFFF) {
                result.appendCodePoint(codePoint);
            }
        }
        return result.toString();
    }

    // A play is merged into its hourly/daily bucket only if it ends within that bucket.
    private static Bucket bucket(Play play, Mode mode) {
        // A play crossing a boundary keeps its own times; under HOURLY, 13:50 to 14:10 gets bucket
        // 13:00 to 14:00, and since 14:10 is past 14:00 it stays separate.
        long from = play.startedLocal();
        long to = play.finishedLocal();
        if (mode != Mode.INDIVIDUAL) {
            long start = mode.startOfBucket(from);
            long end = mode.endOfBucket(start);
            if (to <= end) {
                from = start;
                to = end;
            }
        }
        // individualId is 0 in grouped modes so equal buckets merge; under INDIVIDUAL the play id
        // makes each key unique.
        return new Bucket(play.type(), play.layout(), play.schedule(), play.media(), play.tag(),
                from, to, mode == Mode.INDIVIDUAL ? play.id() : 0L);
    }

    private static void appendStat(StringBuilder xml, Bucket item, int count, long seconds) {
        xml.append("<stat");
        attribute(xml, "type", item.type());
        attribute(xml, "fromdt", formatLocalSecond(item.from()));
        attribute(xml, "todt", formatLocalSecond(item.to()));
        attribute(xml, "layoutid", Long.toString(item.layout()));
        attribute(xml, "scheduleid", Long.toString(item.schedule()));
        attribute(xml, "mediaid", item.media());
        attribute(xml, "tag", item.tag());
        attribute(xml, "duration", Long.toString(seconds));
        attribute(xml, "count", Integer.toString(count));
        xml.append("></stat>");
    }

    /**
     * Takes real epoch millis and applies the zone, unlike formatLocalSecond, whose input is
     * already local and is formatted at UTC so it is not shifted twice.
     */
    private static String date(long millis, ZoneId zone) {
        return TIMESTAMP.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    private static String formatLocalSecond(long localSecond) {
        return TIMESTAMP.format(LocalDateTime.ofEpochSecond(localSecond, 0, ZoneOffset.UTC));
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        xml.append(' ').append(name).append("=\"");
        escaped(xml, value);
        xml.append('"');
    }

    /**
     * Escapes all five predefined XML entities, so the output is valid both inside quoted
     * attributes and in element text.
     */
    private static void escaped(StringBuilder xml, String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '<' -> xml.append("&lt;");
                case '>' -> xml.append("&gt;");
                case '&' -> xml.append("&amp;");
                case '"' -> xml.append("&quot;");
                case '\'' -> xml.append("&apos;");
                default -> xml.append(ch);
            }
        }
    }

    /**
     * startOfBucket must not be called for INDIVIDUAL, because a bucket size of zero makes
     * floorDiv throw ArithmeticException; both callers here check for INDIVIDUAL first.
     */
    enum Mode {
        INDIVIDUAL(50, 0),
        HOURLY(3_600, 3_600),
        DAILY(86_400, 86_400);

        final int batchLimit;
        private final int bucketSeconds;

        Mode(int batchLimit, int bucketSeconds) {
            this.batchLimit = batchLimit;
            this.bucketSeconds = bucketSeconds;
        }

        /**
         * Null, blank or "individual" gives INDIVIDUAL, and "daily" gives DAILY; any other text,
         * including misspellings, gives HOURLY.
         */
        static Mode parse(String setting) {
            if (setting == null) return INDIVIDUAL;
            String normalized = setting.trim();
            if (normalized.isEmpty() || "individual".equalsIgnoreCase(normalized)) {
                return INDIVIDUAL;
            }
            return "daily".equalsIgnoreCase(normalized) ? DAILY : HOURLY;
        }

        long startOfBucket(long localSecond) {
            // floorDiv rounds negative local seconds downward, so -1 maps to -3600 under HOURLY
            // rather than to 0.
            return Math.floorDiv(localSecond, bucketSeconds) * bucketSeconds;
        }

        long endOfBucket(long start) {
            return start + bucketSeconds;
        }
    }

    static final class StatBatch {
        private final Mode mode;
        private final Map<Bucket, Summary> groups = new LinkedHashMap<>();
        private final List<Long> ids = new ArrayList<>();
        private final int maxCharacters;
        /**
         * Starts with the length of the wrapping tags so the budget covers them too.
         */
        private int estimatedCharacters = "<log></log>".length();

        StatBatch(Mode mode, int maxCharacters) {
            this.mode = mode;
            this.maxCharacters = maxCharacters;
        }

        boolean add(Play play) {
            Bucket bucket = bucket(play, mode);
            Summary summary = groups.get(bucket);
            if (summary == null) {
                // Rough upper bound of the escaped <stat> element size for a new group.
                int estimate = (bucket.media().length() + bucket.tag().length()) * 6 + 320;
                // Comparing against the remaining room avoids overflow from adding. Only a new
                // group costs budget, and a refused play leaves the batch unchanged.
                if (estimate > maxCharacters - estimatedCharacters) return false;
                estimatedCharacters += estimate;
                summary = new Summary();
                groups.put(bucket, summary);
            }
            // Every accepted play's id is recorded, including plays merged into an existing group.
            ids.add(play.id());
            summary.count++;
            summary.seconds += play.durationSeconds();
            return true;
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        List<Long> ids() {
            return ids;
        }

        /**
         * LinkedHashMap iteration emits groups in the order they were first created.
         */
        String xml() {
            StringBuilder xml = new StringBuilder("<log>");
            for (Map.Entry<Bucket, Summary> entry : groups.entrySet()) {
                Summary value = entry.getValue();
                appendStat(xml, entry.getKey(), value.count, value.seconds);
            }
            return xml.append("</log>").toString();
        }
    }

    private static final class Summary {
        int count;
        long seconds;
    }

    /**
     * Record equality over every field makes Bucket the grouping key.
     */
    private record Bucket(String type, long layout, long schedule, String media, String tag,
                          long from, long to, long individualId) {}

    record Play(long id, String type, long layout, long schedule, String media, String tag,
                long startedLocal, long finishedLocal, long durationSeconds) {}
    record Log(long id, long date, String category, String method, String message) {}
}
