/*
 * Turns one relay JSON message into an immutable, typed command. parse requires action, ttl and
 * createdDt, returns null for expired messages or unknown actions, and fills the fields a
 * recognised action does not use with zero, false, an empty string or an empty list. Missing or
 * mistyped fields, IDs that are not positive, negative durations and oversized criteria lists
 * throw JSONException, which the caller treats as a malformed message.
 */
package br.com.zaltania.player.control;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normalized public command accepted from the Xmr relay.
 */
public record XmrCommand(
        String action,
        long layoutId,
        int durationSeconds,
        boolean downloadRequired,
        String changeMode,
        long widgetId,
        String commandCode,
        String triggerCode,
        List<Criterion> criteria
) {
    /**
     * ttl and createdDt are read and checked before the action is dispatched, so even unknown
     * actions need them.
     */
    static XmrCommand parse(String message, Instant now) throws JSONException {
        JSONObject json = new JSONObject(message);
        String action = json.getString("action");
        int ttl = json.getInt("ttl");
        if (!isCurrent(json.getString("createdDt"), ttl, now)) {
            return null;
        }
        return switch (action) {
            case "collectNow", "status", "screenShot", "revertToSchedule",
                 "clearStatsAndLogs", "purgeAll" ->
                    new XmrCommand(action, 0, 0, false, "", 0, "", "", Collections.emptyList());
            // layoutId must be positive and duration non-negative; zero is accepted.
            case "changeLayout", "overlayLayout" -> {
                long layout = positiveId(json.getLong("layoutId"));
                int duration = json.getInt("duration");
                if (duration < 0) {
                    throw new JSONException("Duração XMR inválida");
                }
                yield new XmrCommand(action, layout, duration,
                        json.getBoolean("downloadRequired"),
                        // Overlay layouts always use the queue mode.
                        "overlayLayout".equals(action) ? "queue" : json.getString("changeMode"),
                        0, "", "", Collections.emptyList());
            }
            case "criteriaUpdate" ->
                    new XmrCommand(action, 0, 0, false, "", 0, "", "",
                            readCriteria(json.getJSONArray("criteriaUpdates")));
            case "commandAction" ->
                    new XmrCommand(action, 0, 0, false, "", 0, json.getString("commandCode"), "",
                            Collections.emptyList());
            case "triggerWebhook" ->
                    new XmrCommand(action, 0, 0, false, "", 0, "", json.getString("triggerCode"),
                            Collections.emptyList());
            case "dataUpdate" ->
                    new XmrCommand(action, 0, 0, false, "", positiveId(json.getLong("widgetId")),
                            "", "", Collections.emptyList());
            default -> null;
        };
    }

    /**
     * A message stays current while createdAt plus ttl is not before now, so the expiry instant
     * itself still counts; a negative ttl or a string longer than 48 chars is rejected.
     */
    static boolean isCurrent(String createdAt, int ttl, Instant now) {
        if (ttl < 0 || createdAt.length() > 48) {
            return false;
        }
        int length = createdAt.length();
        // Inserts a colon into a four-digit offset so OffsetDateTime can parse it: a value ending
        // in "+0300" becomes "+03:00", while "Z" or "+03:00" pass unchanged.
        String value = length > 5 && ((createdAt.charAt(length - 5) == '+') || (createdAt.charAt(length - 5) == '-'))
                ? createdAt.substring(0, length - 2) + ":" + createdAt.substring(length - 2)
                : createdAt;
        try {
            return !OffsetDateTime.parse(value).toInstant().plusSeconds(ttl).isBefore(now);
        } catch (DateTimeException malformed) {
            return false;
        }
    }

    /**
     * Accepts at most 128 criteria and returns an unmodifiable list.
     */
    private static List<Criterion> readCriteria(JSONArray source) throws JSONException {
        if (source.length() > 128) {
            throw new JSONException("Lista XMR excede o limite");
        }
        List<Criterion> result = new ArrayList<>(source.length());
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            result.add(new Criterion(item.getString("metric"), item.getString("value"), item.getInt("ttl")));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Rejects zero and negative IDs by throwing JSONException, so parse's caller discards the
     * message as malformed.
     */
    private static long positiveId(long value) throws JSONException {
        if (value <= 0) {
            throw new JSONException("Identificador XMR inválido");
        }
        return value;
    }

    public record Criterion(String metric, String value, int ttlSeconds) {
    }
}
