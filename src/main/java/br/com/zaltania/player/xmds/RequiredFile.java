/*
 * Describes one file the player must hold, with checksum, location, layout links and download
 * metadata.
 */
package br.com.zaltania.player.xmds;

public record RequiredFile(
        String id,
        String type,
        String name,
        long size,
        String md5,
        String path,
        int layoutId,
        String regionId,
        String mediaId,
        String downloadMode,
        String dependencyType,
        long updatedAtSeconds,
        long updateIntervalSeconds,
        String layoutCode
) {
    public RequiredFile(final String id, final String type, final String name, final long size, final String md5,
                        final String path, final int layoutId, final String regionId, final String mediaId) {
        // The nine-argument form fills the rest with empty strings, zero update time, a 120-second
        // interval and an empty layout code.
        this(id, type, name, size, md5, path, layoutId, regionId, mediaId,
                "", "", 0L, 120L, "");
    }
}
