package br.com.zaltania.player;

public final class AssetStore$Collection$$ExternalSyntheticRecord1 {
    /**
     * Folds the seed and three hashes with multiplier 31; a null value counts as 0.
     */
    public static int combine(int i, Object first, Object second, Object third) {
        return (((i * 31) + java.util.Objects.hashCode(first)) * 31 + java.util.Objects.hashCode(second)) * 31 + java.util.Objects.hashCode(third);
    }
}
