/*
 * Holds a registration reply; settings are copied into an insertion-ordered, read-only map.
 */
package br.com.zaltania.player.xmds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record Registration(
        boolean authorized,
        String message,
        Map<String, String> settings
) {
    public Registration {
        settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
    }
}
