package br.com.zaltania.player;

public final class AssetStore$Snapshot$$ExternalSyntheticRecord0 {
    /**
     * Same 31-multiplier fold with no seed; null fields hash to 0.
     */
    public static int combine(Object first, Object second, Object third) {
        return (java.util.Objects.hashCode(first) * 31 + java.util.Objects.hashCode(second)) * 31 + java.util.Objects.hashCode(third);
    }
}
