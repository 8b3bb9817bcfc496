/*
 * Resolves media names to files in a cache directory, helped by an optional properties index that
 * maps numeric media ids to file names. read loads the index once; find and available then try
 * candidate names, accepting only leaf names that ContentXml.contained resolves to regular files.
 */
package br.com.zaltania.player.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class CachedMedia {
    private static final String MEDIA_PREFIX = "media.";
    private final File directory;
    private final Map<String, String> namesById;

    private CachedMedia(File directory, Map<String, String> namesById) {
        this.directory = directory;
        this.namesById = namesById;
    }

    static CachedMedia read(File directory) {
        File index = new File(directory, ".content-names");
        // A missing index or one over 1 MiB yields an empty map, so lookups fall back to exact
        // names.
        if (!index.isFile() || index.length() > (1024 * 1024)) {
            return new CachedMedia(directory, Collections.emptyMap());
        }
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(index)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException ignored) {
            return new CachedMedia(directory, Collections.emptyMap());
        }
        Map<String, String> names = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            // A line media.224925=promo.png maps "224925" to "promo.png"; a bare "media." key and
            // values that are not leaf names are skipped.
            if (key.startsWith(MEDIA_PREFIX) && key.length() != MEDIA_PREFIX.length()) {
                String name = properties.getProperty(key);
                if (leafName(name)) {
                    names.put(key.substring(MEDIA_PREFIX.length()), name);
                }
            }
        }
        return new CachedMedia(directory, names);
    }

    /**
     * Tries, in order, the name itself, the file indexed under the name's numeric id, the file
     * indexed under fileId, and fileId as a file name; the first existing file wins, else null.
     */
    File find(String name, String fileId) {
        File exact = existing(name);
        if (exact != null) {
            return exact;
        }
        File byName = existing(namesById.get(mediaId(name)));
        if (byName != null) {
            return byName;
        }
        File byId = existing(namesById.get(fileId));
        return byId == null ? existing(fileId) : byId;
    }

    private File existing(String name) {
        if (!leafName(name)) {
            return null;
        }
        try {
            // An IOException while resolving the path counts as not found.
            File candidate = ContentXml.contained(directory, name);
            return candidate.isFile() ? candidate : null;
        } catch (IOException invalidPath) {
            return null;
        }
    }

    /** Extracts the numeric id of a name such as "224925.png", or "" when there is none. */
    private static String mediaId(String name) {
        if (!leafName(name)) {
            return "";
        }
        // Only the text before the first dot is checked: "12.3.png" gives "12" and "a1.png" gives
        // "".
        int extension = name.indexOf('.');
        String base = extension < 0 ? name : name.substring(0, extension);
        for (int i = 0; i < base.length(); i++) {
            if (base.charAt(i) < '0' || base.charAt(i) > '9') {
                return "";
            }
        }
        return base;
    }

    boolean available(String name) {
        // .xlf names must match exactly; other names may also resolve through the index.
        return name.endsWith(".xlf") ? existing(name) != null : find(name, "") != null;
    }

    private static boolean leafName(String name) {
        // The leading-dot rule keeps hidden files, including the .content-names index, from being
        // returned.
        if (name == null || ContentXml.blank(name) || name.startsWith(".") || name.length() > 255) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            if (Character.isISOControl(character) || "/\\:".indexOf(character) >= 0) {
                return false;
            }
        }
        return true;
    }
}
