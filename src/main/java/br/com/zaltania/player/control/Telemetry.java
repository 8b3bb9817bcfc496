/*
 * Keeps play records and log lines in a SQLite database per namespace and uploads them in bounded
 * batches through caller-supplied Sender callbacks. recordPlay and recordLog insert rows. flush
 * reads the oldest rows, sends one serialized batch per table, and deletes only the sent ids, and
 * only after send returns normally. A sender that throws therefore leaves its rows for the next
 * flush. uploadLock keeps close from shutting the database while a flush is running.
 */
package br.com.zaltania.player.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Telemetry implements AutoCloseable {
    private static final String PLAY = "play";
    private static final String LOG = "log";
    /**
     * Caps the log table: each insert deletes every row whose id is more than 2000 below the new
     * id.
     */
    private static final int KEEP_LOGS = 2000;
    private static final int LOG_BATCH = 100;
    /**
     * Limits the placeholders bound in one DELETE, and the rows read per page during the schema
     * upgrade.
     */
    private static final int SQL_BIND_BATCH = 500;
    private static final int MAX_STAT_CHARACTERS = 2 * 1024 * 1024;

    private final Database database;
    private final Object uploadLock = new Object();

    public Telemetry(Context context, String namespace) {
        // Only 1 to 128 hex characters are accepted, and they are lowercased, so "ABC" and "abc"
        // both open telemetry-abc.db.
        if (namespace == null || !namespace.matches("[a-fA-F0-9]{1,128}")) {
            throw new IllegalArgumentException("Identificador de telemetria inválido");
        }
        database = new Database(context.getApplicationContext(),
                "telemetry-" + namespace.toLowerCase(Locale.ROOT) + ".db");
        database.setWriteAheadLoggingEnabled(true);
    }

    public void recordPlay(long layout, long schedule, String media, String type, long start, long finish) {
        recordPlay(layout, schedule, media, type, "", start, finish);
    }

    public void recordPlay(long layout, long schedule, String media, String type,
            String tag, long start, long finish) {
        // Invalid plays are dropped without error: a non-positive layout or start, or a finish
        // before start. Stored durations are therefore never negative.
        if (layout <= 0 || start <= 0 || finish < start) return;
        boolean layoutStat = "layout".equalsIgnoreCase(type);
        String stored = layoutStat ? "" : TelemetryPayload.bounded(media, 128);
        // Layout stats always store an empty media string, but a media stat whose bounded media
        // comes out empty is discarded.
        if (!layoutStat && stored.isEmpty()) return;
        ZoneId zone = ZoneId.systemDefault();
        // Local seconds are fixed at insert time using the zone in effect then. A later zone
        // change does not alter rows already stored.
        long startLocal = TelemetryPayload.localSecond(start, zone);
        long finishLocal = TelemetryPayload.localSecond(finish, zone);
        ContentValues values = new ContentValues();
        values.put("kind", layoutStat ? "layout" : "media");
        values.put("layout", layout);
        values.put("schedule", Math.max(0, schedule));
        values.put("media", stored);
        values.put("tag", TelemetryPayload.bounded(tag, 128));
        values.put("started", start);
        values.put("finished", finish);
        values.put("started_local", startLocal);
        values.put("finished_local", finishLocal);
        // Each timestamp is truncated to whole seconds before subtracting. A start of 1999 ms and
        // a finish of 2001 ms give 2 − 1 = 1 second.
        values.put("duration_seconds", (finish / 1000) - (start / 1000));
        database.getWritableDatabase().insertOrThrow(PLAY, null, values);
    }

    public void recordLog(String type, String method, String message) {
        ContentValues values = new ContentValues();
        values.put("created", System.currentTimeMillis());
        values.put("category", TelemetryPayload.sanitizeLog(type, 32));
        values.put("method", TelemetryPayload.sanitizeLog(method, 80));
        values.put("message", TelemetryPayload.sanitizeLog(message, 1000));
        SQLiteDatabase writable = database.getWritableDatabase();
        long sequence = writable.insertOrThrow(LOG, null, values);
        // AUTOINCREMENT ids are never reused, so new id 2500 deletes ids up to 500 and keeps at
        // most ids 501–2500.
        if (sequence > KEEP_LOGS) {
            writable.delete(LOG, "id <= ?", new String[] {Long.toString(sequence - KEEP_LOGS)});
        }
    }

    /**
     * Each sender is optional. Plays are attempted before logs, and a failed play upload does not
     * skip the log upload. After both attempts, the first failure is thrown and any second failure
     * is attached to it as suppressed.
     */
    public void flush(String aggregationLevel, Sender statSender, Sender logSender) throws IOException {
        synchronized (uploadLock) {
            ZoneId zone = ZoneId.systemDefault();
            IOException failure = null;
            if (statSender != null) {
                try {
                    uploadPlays(TelemetryPayload.Mode.parse(aggregationLevel), statSender, zone);
                } catch (IOException error) {
                    failure = error;
                }
            }
            if (logSender != null) {
                try {
                    uploadLogs(logSender, zone);
                } catch (IOException error) {
                    if (failure == null) failure = error;
                    else failure.addSuppressed(error);
                }
            }
            if (failure != null) throw failure;
        }
    }

    /**
     * Both deletes share one transaction, so either both tables are emptied or neither is.
     */
    public void clear() {
        SQLiteDatabase writable = database.getWritableDatabase();
        writable.beginTransaction();
        try {
            writable.delete(PLAY, null, null);
            writable.delete(LOG, null, null);
            writable.setTransactionSuccessful();
        } finally {
            writable.endTransaction();
        }
    }

    /**
     * Counts rows not yet acknowledged. It does not take uploadLock, so it may run during a flush.
     */
    public Pending pending() {
        SQLiteDatabase readable = database.getReadableDatabase();
        return new Pending(DatabaseUtils.queryNumEntries(readable, PLAY),
                DatabaseUtils.queryNumEntries(readable, LOG));
    }

    @Override public void close() {
        synchronized (uploadLock) { database.close(); }
    }

    /**
     * Returns a JSON string holding the package name, the app label and, only when present, the
     * layout id as text and the sanitized message. A layout id of 0 or less, or a null or empty
     * message, leaves that key out.
     */
    public static String status(Context context, long layout, String message) {
        try {
            JSONObject values = new JSONObject();
            values.put("packageName", context.getPackageName());
            values.put("applicationName",
                    context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            if (layout > 0) values.put("currentLayoutId", Long.toString(layout));
            if (message != null && !message.isEmpty()) {
                values.put("statusDialog", TelemetryPayload.sanitizeLog(message, 4096));
            }
            return values.toString();
        } catch (JSONException error) {
            throw new IllegalStateException("Status do player indisponível", error);
        }
    }

    private void uploadPlays(TelemetryPayload.Mode mode, Sender sender, ZoneId zone)
            throws IOException {
        // Reads at most mode.batchLimit plays, oldest id first, and only those whose local finish
        // falls strictly before the cutoff.
        long cutoff = TelemetryPayload.cutoffExclusive(mode, zone, Instant.now());
        SQLiteDatabase readable = database.getReadableDatabase();
        TelemetryPayload.StatBatch batch = new TelemetryPayload.StatBatch(mode, MAX_STAT_CHARACTERS);
        try (Cursor cursor = readable.rawQuery("SELECT id, kind, layout, schedule, media, tag" +
                ", started_local, finished_local, duration_seconds FROM " + PLAY +
                " WHERE finished_local < ? ORDER BY id LIMIT ?",
                new String[] {Long.toString(cutoff), Integer.toString(mode.batchLimit)})) {
            while (cursor.moveToNext()) {
                // Reading stops at the first play the batch refuses. Only ids the batch reports
                // are deleted, so refused and unread rows wait for a later flush.
                if (!batch.add(new TelemetryPayload.Play(cursor.getLong(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getLong(3), cursor.getString(4),
                        cursor.getString(5), cursor.getLong(6), cursor.getLong(7),
                        cursor.getLong(8)))) break;
            }
        }
        if (!batch.ids().isEmpty()) {
            // Sending comes before deleting, so if send throws, nothing is removed.
            sender.send(batch.xml());
            acknowledge(PLAY, batch.ids());
        }
    }

    private void uploadLogs(Sender sender, ZoneId zone) throws IOException {
        SQLiteDatabase readable = database.getReadableDatabase();
        List<TelemetryPayload.Log> logs = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Reads at most 100 of the oldest logs per flush, whatever their age.
        try (Cursor cursor = readable.rawQuery("SELECT id, created, category, method, message FROM " +
                LOG + " ORDER BY id LIMIT ?", new String[] {Integer.toString(LOG_BATCH)})) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
                logs.add(new TelemetryPayload.Log(id, cursor.getLong(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        }
        if (!logs.isEmpty()) {
            sender.send(TelemetryPayload.logs(logs, zone));
            acknowledge(LOG, ids);
        }
    }

    /**
     * Deletes in chunks of up to 500 bound ids inside one transaction. For example, 1200 ids give
     * DELETEs of 500, 500 and 200, committed together. Ids already gone are simply not matched.
     */
    private void acknowledge(String table, List<Long> ids) {
        SQLiteDatabase writable = database.getWritableDatabase();
        writable.beginTransaction();
        try {
            for (int offset = 0; offset < ids.size(); offset += SQL_BIND_BATCH) {
                int count = Math.min(SQL_BIND_BATCH, ids.size() - offset);
                String[] placeholders = new String[count];
                Arrays.fill(placeholders, "?");
                String[] arguments = new String[count];
                for (int index = 0; index < count; index++) {
                    arguments[index] = Long.toString(ids.get(offset + index));
                }
                writable.delete(table, "id IN (" + TextUtils.join(",", placeholders) + ")",
                        arguments);
            }
            writable.setTransactionSuccessful();
        } finally {
            writable.endTransaction();
        }
    }

    public record Pending(long stats, long logs) {}

    @FunctionalInterface
    public interface Sender {
        void send(String members) throws IOException;
    }

    private static final class Database extends SQLiteOpenHelper {
        /**
         * Schema version 2. onUpgrade accepts only a step from 1 to 2.
         */
        Database(Context context, String name) { super(context, name, null, 2); }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PLAY + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " kind TEXT NOT NULL, layout INTEGER NOT NULL, schedule INTEGER NOT NULL," +
                    " media TEXT NOT NULL, tag TEXT NOT NULL, started INTEGER NOT NULL," +
                    " finished INTEGER NOT NULL, started_local INTEGER NOT NULL," +
                    " finished_local INTEGER NOT NULL, duration_seconds INTEGER NOT NULL)");
            // Supports the finished_local < ? filter used by uploadPlays.
            db.execSQL("CREATE INDEX play_finished_local ON " + PLAY + "(finished_local)");
            db.execSQL("CREATE TABLE " + LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " created INTEGER NOT NULL, category TEXT NOT NULL, method TEXT NOT NULL," +
                    " message TEXT NOT NULL)");
        }

        /**
         * Adds three columns defaulting to 0, then backfills them in id-ordered pages of 500 using
         * the zone current at upgrade time. The old index is then replaced.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != 1 || newVersion != 2) {
                throw new IllegalStateException("Versão de banco de telemetria desconhecida");
            }
            db.execSQL("ALTER TABLE " + PLAY + " ADD COLUMN started_local INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + PLAY + " ADD COLUMN finished_local INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + PLAY + " ADD COLUMN duration_seconds INTEGER NOT NULL DEFAULT 0");
            ZoneId zone = ZoneId.systemDefault();
            long after = 0;
            while (true) {
                // Each page is fully collected and its cursor closed before any UPDATE runs.
                // Paging by id > after, the last processed id, guarantees progress.
                List<long[]> rows = new ArrayList<>();
                try (Cursor cursor = db.rawQuery("SELECT id, started, finished FROM " + PLAY +
                        " WHERE id > ? ORDER BY id LIMIT " + SQL_BIND_BATCH,
                        new String[] {Long.toString(after)})) {
                    while (cursor.moveToNext()) {
                        rows.add(new long[] {cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
                    }
                }
                if (rows.isEmpty()) break;
                for (long[] row : rows) {
                    long started = TelemetryPayload.localSecond(row[1], zone);
                    long finished = TelemetryPayload.localSecond(row[2], zone);
                    db.execSQL("UPDATE " + PLAY + " SET started_local = ?," +
                            " finished_local = ?, duration_seconds = ? WHERE id = ?",
                            new Object[] {started, finished, Math.max(0, (row[2] / 1000) -
                                    (row[1] / 1000)), row[0]});
                    after = row[0];
                }
            }
            // Drops the old index and creates the same index that onCreate does, so upgraded and
            // fresh databases have the same schema.
            db.execSQL("DROP INDEX IF EXISTS play_finished");
            db.execSQL("CREATE INDEX play_finished_local ON " + PLAY + "(finished_local)");
        }
    }
}
