/*
 * Immutable snapshot of the player's state: a message, an authorization flag, counts and
 * timestamps of collection, storage figures and the last error. initial() builds the starting
 * snapshot, and combine() folds values into a 31-based hash.
 */
package br.com.zaltania.player;

import java.util.Objects;

record PlayerStatus(String message, boolean authorized, int xmdsVersion, String xmr,
        long lastContact, long lastCollection, long nextCollection, int required, int cached,
        int pending, int layouts, int overlays, long defaultLayout, long stats, long logs,
        long freeBytes, String aggregation, boolean statsEnabled, String lastError) {

    /**
     * Only the message is set. defaultLayout, stats, logs and freeBytes start at -1, while every
     * other number starts at 0.
     */
    static PlayerStatus initial(String message) {
        return new PlayerStatus(message, false, 0, "", 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1,
                "", false, "");
    }

    /**
     * Hashes the booleans, then the ints, the longs and the objects in argument order, multiplying
     * by 31 between terms. Null objects contribute 0.
     */
    public static int combine(boolean z, boolean z2, int i, int i2, int i3, int i4, int i5, int i6, long j, long j2, long j3, long j4, long j5, long j6, long j7, Object obj, Object obj2, Object obj3, Object obj4) {
        return (((((((((((((((((((((((((((((((((((Boolean.hashCode(z) * 31) + Boolean.hashCode(z2)) * 31) + i) * 31) + i2) * 31) + i3) * 31) + i4) * 31) + i5) * 31) + i6) * 31) + Long.hashCode(j)) * 31) + Long.hashCode(j2)) * 31) + Long.hashCode(j3)) * 31) + Long.hashCode(j4)) * 31) + Long.hashCode(j5)) * 31) + Long.hashCode(j6)) * 31) + Long.hashCode(j7)) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4);
    }
}
