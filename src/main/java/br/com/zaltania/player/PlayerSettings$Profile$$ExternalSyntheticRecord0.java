package br.com.zaltania.player;

import java.util.Objects;

public final class PlayerSettings$Profile$$ExternalSyntheticRecord0 {
    /**
     * Folds twelve values into one hash, multiplying by 31 before adding each one, so argument
     * order matters; a null object counts as 0.
     */
    public static int m(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, int i, int i2, Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        return (((((((((((((((((((((Boolean.hashCode(z) * 31) + Boolean.hashCode(z2)) * 31) + Boolean.hashCode(z3)) * 31) + Boolean.hashCode(z4)) * 31) + Boolean.hashCode(z5)) * 31) + i) * 31) + i2) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4)) * 31) + Objects.hashCode(obj5);
    }
}
