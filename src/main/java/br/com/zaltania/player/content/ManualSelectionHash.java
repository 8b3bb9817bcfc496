/*
 * Mixes a long and a nullable object into one hash code, multiplying by 31.
 */
package br.com.zaltania.player.content;

import java.util.Objects;

public final class ManualSelectionHash {
    public static int hash(long deadline, Object entry) {
        return Long.hashCode(deadline) * 31 + Objects.hashCode(entry);
    }
}
