/*
 * Validates network destinations before any connection is made. Every public method first runs a
 * shared host check. That check rejects missing schemes or hosts, user-info, fragments and ports
 * above 65535. It then converts the host to ASCII, lowercases it, strips trailing dots and rejects
 * any host in a fixed deny list or below one of its entries. `check` then limits schemes to
 * https/wss, or also http/ws when the instance allows HTTP. `checkTcp` demands a bare tcp address,
 * and `open` returns a configured HttpURLConnection.
 */
package br.com.zaltania.player.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.util.Locale;
import java.util.Set;

public final class EndpointPolicy {
    /**
     * Matching is done against the lowercased ASCII host, so entries only match when written in
     * that form; Set.of also rejects duplicate entries at class initialization.
     */
    private static final Set<String> BLOCKED_DOMAINS = Set.of("signlicence.co.uk", "xibosignage.com",
            "xibosignage.nl", "xibo.org.uk", "xibo.co.uk", "xibo-adspace.com", "xibo.cloud",
            "signagecloud.com", "signcdn.com");
    /**
     * Widens `check` and `open` to plain http and ws; `checkTcp` ignores it.
     */
    private final boolean allowHttp;

    public EndpointPolicy(boolean allowHttp) { this.allowHttp = allowHttp; }

    public URI check(URI candidate) throws IOException {
        checkHost(candidate);
        String scheme = candidate.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("wss") && !(allowHttp
                && (scheme.equals("http") || scheme.equals("ws")))) {
            throw new IOException("O destino exige HTTPS ou WSS. Ative HTTP apenas em ambiente controlado.");
        }
        return candidate;
    }

    public URI checkTcp(URI candidate) throws IOException {
        checkHost(candidate);
        if (!"tcp".equalsIgnoreCase(candidate.getScheme()) || candidate.getPort() < 1
                || candidate.getRawQuery() != null || candidate.getRawPath() != null
                && !candidate.getRawPath().isEmpty()) {
            throw new IOException("Endereço TCP inválido.");
        }
        return candidate;
    }

    public HttpURLConnection open(URI candidate) throws IOException {
        check(candidate);
        // `check` alone would still let ws/wss through, which an HTTP connection cannot serve.
        if (!"https".equalsIgnoreCase(candidate.getScheme())
                && !"http".equalsIgnoreCase(candidate.getScheme())) {
            throw new IOException("Endereço HTTP inválido.");
        }
        HttpURLConnection connection = (HttpURLConnection) candidate.toURL().openConnection();
        // Redirects are not followed here, so a caller can pass each Location target back through
        // this policy.
        connection.setInstanceFollowRedirects(false);
        // Times are in milliseconds: 12 s to connect and 30 s of read inactivity.
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "ZaltaNia Player Autoral");
        return connection;
    }

    private static void checkHost(URI candidate) throws IOException {
        if (candidate == null || candidate.getScheme() == null || candidate.getHost() == null
                || candidate.getRawUserInfo() != null || candidate.getRawFragment() != null
                || candidate.getPort() > 65_535) {
            throw new IOException("Endereço de rede inválido.");
        }
        String rawHost = candidate.getHost();
        // Bracketed IPv6 literals skip IDN conversion; invalid labels make toASCII throw, which
        // becomes an IOException.
        if (!rawHost.startsWith("[")) {
            try {
                rawHost = IDN.toASCII(rawHost);
            } catch (IllegalArgumentException error) {
                throw new IOException("Nome de host inválido.", error);
            }
        }
        String host = rawHost.toLowerCase(Locale.ROOT)
                .replaceFirst("\\.+$", "");
        // The "." prefix means an entry "a.b" blocks "x.a.b" but not "xa.b".
        for (String blocked : BLOCKED_DOMAINS) {
            // Blocks the domain and every one of its subdomains.
            if (host.equals(blocked) || host.endsWith("." + blocked)) {
                throw new IOException("Destino bloqueado pela política de rede ZaltaNia.");
            }
        }
    }
}
