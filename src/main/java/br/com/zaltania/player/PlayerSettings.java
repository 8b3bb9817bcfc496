/*
 * Stores and loads the player's connection profile in the private SharedPreferences file
 * "player-profile". read() rebuilds a Profile from stored values, with a default for each absent
 * key. save() checks and normalizes a draft, generates a hardware key when none is given, writes
 * every field in one synchronous commit and then returns a fresh read() of what was stored.
 * Profile derives its configured state and a SHA-256 namespace from its fields, using the shared
 * digest and hex helpers.
 */
package br.com.zaltania.player;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.zaltania.player.net.EndpointPolicy;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

final class PlayerSettings {
    private static final String FILE = "player-profile";
    private final SharedPreferences values;

    PlayerSettings(Context context) {
        values = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Until save() has stored them, cms and serverKey come back empty, so Profile.configured()
     * reports false on a fresh install.
     */
    Profile read() {
        return new Profile(
                values.getString("cms", ""),
                values.getString("serverKey", ""),
                values.getString("name", "ZaltaNia Player"),
                values.getString("hardwareKey", ""),
                values.getBoolean("allowHttp", false),
                values.getBoolean("startOnBoot", false),
                values.getInt("bootDelaySeconds", 0),
                values.getString("orientation", "landscape"),
                values.getInt("collectionSeconds", 300),
                values.getBoolean("collectStats", true),
                values.getBoolean("surfaceVideo", true),
                values.getBoolean("hardwareWebView", true));
    }

    /**
     * Checks run in order: URL, then key and name lengths, then hardware key format, so the first
     * failing rule decides the IOException message and nothing is written.
     */
    Profile save(Profile draft) throws IOException {
        EndpointPolicy policy = new EndpointPolicy(draft.allowHttp());
        String cms = canonicalCmsUrl(draft.cmsUrl(), policy);
        String serverKey = draft.serverKey().trim();
        String displayName = draft.displayName().trim();
        if (serverKey.isEmpty() || serverKey.length() > 512 || displayName.isEmpty()
                || displayName.length() > 100) {
            throw new IOException("Informe a chave do CMS e um nome de display válido.");
        }

        String hardwareKey = draft.hardwareKey().trim();
        // An empty hardware key is allowed here and replaced just below. Any given value must be 1
        // to 64 characters from the listed set.
        if (!hardwareKey.isEmpty() && !hardwareKey.matches("[A-Za-z0-9._:-]{1,64}")) {
            throw new IOException("Use até 64 letras, números ou os caracteres . _ : - na identificação do display.");
        }
        if (hardwareKey.isEmpty()) {
            // 20 random bytes become 40 lowercase hex characters, which also fit the 64-character
            // pattern above, so a generated key passes the same check on the next save.
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            hardwareKey = hex(bytes);
        }

        // commit() writes synchronously and reports success, so a failed write becomes an
        // IOException instead of being lost silently.
        boolean saved = values.edit()
                .putString("cms", cms)
                .putString("serverKey", serverKey)
                .putString("name", displayName)
                .putString("hardwareKey", hardwareKey)
                .putBoolean("allowHttp", draft.allowHttp())
                .putBoolean("startOnBoot", draft.startOnBoot())
                .putInt("bootDelaySeconds", draft.bootDelaySeconds())
                .putString("orientation", draft.orientation())
                .putInt("collectionSeconds", draft.collectionSeconds())
                .putBoolean("collectStats", draft.collectStats())
                .putBoolean("surfaceVideo", draft.surfaceVideo())
                .putBoolean("hardwareWebView", draft.hardwareWebView())
                .commit();
        if (!saved) throw new IOException("Falha ao salvar a configuração do player.");
        // Re-reading returns the canonical URL, the trimmed strings and any generated hardware key
        // as actually stored.
        return read();
    }

    /**
     * A query string is rejected. Trailing slashes are stripped first, so a path ending in
     * "/xmds.php//" also loses its "/xmds.php" suffix.
     */
    private static String canonicalCmsUrl(String value, EndpointPolicy policy) throws IOException {
        try {
            URI uri = policy.check(URI.create(value.trim()));
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                throw new IOException("O CMS deve usar HTTP ou HTTPS.");
            }
            if (uri.getRawQuery() != null) {
                throw new IOException("Informe a URL base do CMS.");
            }
            String canonical = uri.normalize().toASCIIString().replaceFirst("/+$", "");
            if (canonical.endsWith("/xmds.php")) {
                canonical = canonical.substring(0, canonical.length() - "/xmds.php".length());
            }
            return canonical;
        } catch (IllegalArgumentException e) {
            throw new IOException("URL do CMS inválida.", e);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the value with SHA-256 and returns 64 lowercase hex characters.
     * Every Java platform must provide SHA-256, so the checked exception is only rethrown as
     * unchecked.
     */
    static String digest(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        String alphabet = "0123456789abcdef";
        for (int i = 0; i < bytes.length; i++) {
            // Masking removes sign extension. For example, byte -85 becomes 171, whose high nibble
            // 10 gives 'a' and low nibble 11 gives 'b'.
            int value = bytes[i] & 0xff;
            result[i * 2] = alphabet.charAt(value >> 4);
            result[i * 2 + 1] = alphabet.charAt(value & 0x0f);
        }
        return new String(result);
    }

    record Profile(String cmsUrl, String serverKey, String displayName, String hardwareKey,
            boolean allowHttp, boolean startOnBoot, int bootDelaySeconds, String orientation,
            int collectionSeconds, boolean collectStats, boolean surfaceVideo,
            boolean hardwareWebView) {
        /**
         * A profile counts as configured only when the URL, the key and the name are all
         * non-empty.
         */
        boolean configured() {
            return !cmsUrl.isEmpty() && !serverKey.isEmpty() && !displayName.isEmpty();
        }

        String namespace() {
            // The newline separators keep different field splits from joining into the same input.
            // A change to the URL, the key or the hardware key gives a different namespace.
            return digest(cmsUrl + '\n' + serverKey + '\n' + hardwareKey);
        }

        /**
         * Folds the five booleans, two ints and five objects, in argument order, using the
         * multiply-by-31 hash scheme. Null objects contribute 0.
         */
        public static int combine(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, int i, int i2, Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
            return (((((((((((((((((((((Boolean.hashCode(z) * 31) + Boolean.hashCode(z2)) * 31) + Boolean.hashCode(z3)) * 31) + Boolean.hashCode(z4)) * 31) + Boolean.hashCode(z5)) * 31) + i) * 31) + i2) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4)) * 31) + Objects.hashCode(obj5);
        }
    }
}
