/*
 * Keeps one relay connection open for the player, built from CMS settings as either an OkHttp
 * WebSocket that sends an init message or a legacy ZeroMQ subscription whose payloads are
 * decrypted with the player identity. update resolves the settings into a Target, and changeTarget
 * then bumps a generation counter, tears down the old transport and schedules connect on the
 * single timer thread. Every timer task, socket callback and legacy thread carries the generation
 * it started under and checks active before touching shared fields, so superseded transports drop
 * out silently. Failures funnel into retry, which schedules reconnects with doubling, jittered
 * delays, while any well-formed message resets the backoff. All mutable fields are read and
 * written under the client's monitor.
 */
package br.com.zaltania.player.control;

import br.com.zaltania.player.net.EndpointPolicy;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Long-lived Xmr client with a single coalescing reconnect path.
 */
public final class XmrClient implements AutoCloseable {
    /**
     * deliver drops longer messages, measured in chars, before parsing them.
     */
    private static final int MAX_TEXT_LENGTH = 256 * 1024;
    /**
     * Backoff starts at 10 s and doubles per retry up to 5 minutes: 10, 20, 40, 80, 160, then 300
     * s.
     */
    private static final long FIRST_RETRY_MILLIS = 10_000L;
    private static final long MAX_RETRY_MILLIS = 5L * 60L * 1_000L;
    /**
     * These state strings reach Listener.onState only through transition, which reports changes
     * and never repeats a state.
     */
    private static final String DISABLED = "XMR desativado";
    private static final String CONNECTING = "XMR conectando";
    private static final String CONNECTED = "XMR conectado";
    private static final String RETRYING = "XMR reconectando";
    /**
     * Byte cap on each legacy ZeroMQ frame, applied in runLegacy through setMaxMsgSize.
     */
    private static final int MAX_LEGACY_FRAME = 512 * 1024;
    private final EndpointPolicy policy;
    private final XmrIdentity identity;
    private final Listener listener;
    /**
     * A single thread, so scheduled connect attempts never overlap; close shuts it down.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Proxies, redirects and OkHttp's own connection retries are off, so retry is the only
     * reconnect path; the 30 s ping makes a dead link surface as onFailure.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(20, TimeUnit.SECONDS).pingInterval(30, TimeUnit.SECONDS).build();
    /**
     * Null means disabled; changeTarget compares it by record equality.
     */
    private Target target;
    private WebSocket socket;
    private Thread legacy;
    private ScheduledFuture<?> pending;
    /**
     * generation increments on every target change and invalidates tasks captured under an older
     * value; retryMillis is the base delay for the next retry.
     */
    private long generation, retryMillis = FIRST_RETRY_MILLIS;
    private boolean closed;
    private String state = DISABLED;

    /** Creates a client without an identity for the legacy transport. */
    public XmrClient(EndpointPolicy policy, Listener listener) {
        this(policy, null, listener);
    }

    /**
     * A null identity makes targetFor reject every legacy target.
     */
    public XmrClient(EndpointPolicy policy, XmrIdentity identity, Listener listener) {
        this.policy = Objects.requireNonNull(policy);
        this.identity = identity;
        this.listener = Objects.requireNonNull(listener);
    }

    /** Applies the CMS settings; an unchanged target keeps the current connection. */
    public synchronized void update(String cmsBaseUrl, Map<String, String> settings, String channel) {
        // After close the timer is shut down, so updates are ignored instead of scheduling on it.
        if (closed) {
            return;
        }
        try {
            changeTarget(targetFor(cmsBaseUrl, settings, channel));
        } catch (IOException | IllegalArgumentException | URISyntaxException rejected) {
            // The disable runs first and reports DISABLED, then the rejection status replaces it,
            // so the listener ends on the rejection.
            changeTarget(null);
            transition("Endereço XMR rejeitado");
        }
    }

    /** Disables relay events and inhibits pending reconnects/responses. */
    public synchronized void stop() {
        // Unlike close, the timer and HTTP client stay usable, so a later update can reconnect.
        if (!closed) {
            changeTarget(null);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Disabling before setting closed raises the generation and cancels the transport while
        // active still works; shutdownNow then discards queued connect tasks.
        changeTarget(null);
        closed = true;
        timer.shutdownNow();
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }

    /**
     * Returns null to disable; any xmrType other than "ws", including an empty one, selects the
     * legacy path, and an empty channel disables both.
     */
    private Target targetFor(String cmsBaseUrl, Map<String, String> settings, String channel) throws IOException, URISyntaxException {
        String type = setting(settings, "xmrType");
        if ("disabled".equalsIgnoreCase(type) || channel == null || channel.isEmpty()) {
            return null;
        }
        if ("ws".equalsIgnoreCase(type)) {
            String configured = setting(settings, "xmrWebSocketAddress");
            if ("disabled".equalsIgnoreCase(configured)) {
                return null;
            }
            // An empty address derives the URL from the CMS base URL; a malformed one makes
            // URI.create throw IllegalArgumentException, which update catches.
            URI uri = configured.isEmpty() ? inferredWebSocket(cmsBaseUrl) : URI.create(configured);
            String scheme = uri.getScheme();
            if (!"wss".equalsIgnoreCase(scheme) && !"ws".equalsIgnoreCase(scheme)) {
                throw new IOException("Esquema XMR inválido");
            }
            return new Target(policy.check(uri), setting(settings, "xmrCmsKey"), channel, false);
        }
        String configured = setting(settings, "xmrNetworkAddress");
        if (configured.isEmpty() || "disabled".equalsIgnoreCase(configured)) {
            return null;
        }
        if (identity == null) {
            throw new IOException("Identidade XMR legada indisponível");
        }
        // The legacy target carries an empty CMS key because only the WebSocket path sends a key,
        // in its init message.
        URI uri = URI.create(configured);
        policy.checkTcp(uri);
        return new Target(uri, "", channel, true);
    }

    /**
     * Matches keys ignoring case and returns the first non-null value in map iteration order,
     * trimmed; an absent key yields an empty string, so callers can call isEmpty without a null
     * check.
     */
    private static String setting(Map<String, String> settings, String name) {
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                return entry.getValue().trim();
            }
        }
        return "";
    }

    /**
     * Keeps host and port and swaps the scheme: an https base with path /app/xmds.php gives wss
     * with path /app/xmr, and a path of "/" gives /xmr.
     */
    private static URI inferredWebSocket(String cmsBaseUrl) throws URISyntaxException {
        URI cms = URI.create(cmsBaseUrl);
        String path = cms.getPath();
        if (path.endsWith("/xmds.php")) {
            path = path.substring(0, path.length() - "/xmds.php".length());
        }
        // Trailing slashes are stripped so the joined path never contains "//xmr".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String scheme = "https".equalsIgnoreCase(cms.getScheme()) ? "wss" : "ws";
        return new URI(scheme, null, cms.getHost(), cms.getPort(), path + "/xmr", null, null);
    }

    /**
     * An equal target keeps the connection; an equal null target still reports DISABLED, which
     * clears a rejection status left by update.
     */
    private void changeTarget(Target next) {
        if (Objects.equals(target, next)) {
            if (next == null) {
                transition(DISABLED);
            }
            return;
        }
        // Raising the generation before cancelling makes callbacks already in flight from the old
        // transport fail their active check.
        generation++;
        cancelTransport();
        target = next;
        retryMillis = FIRST_RETRY_MILLIS;
        if (next == null) {
            transition(DISABLED);
        } else {
            schedule(generation, 0L);
        }
    }

    /**
     * cancel(false) lets a connect that is already running finish, but it then fails active; the
     * interrupted legacy thread notices within its 1 s receive timeout.
     */
    private void cancelTransport() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        if (legacy != null) {
            legacy.interrupt();
            legacy = null;
        }
    }

    /**
     * Overwrites pending; changeTarget cancels the old task first and retry returns early while
     * one is pending.
     */
    private void schedule(long expected, long delay) {
        pending = timer.schedule(() -> connect(expected), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the timer thread; clearing pending first lets a failure in this attempt schedule the
     * next one, and a RuntimeException from building the request or starting the thread goes
     * straight to retry.
     */
    private synchronized void connect(long expected) {
        if (!active(expected)) {
            return;
        }
        pending = null;
        transition(CONNECTING);
        Target config = target;
        try {
            if (config.legacy()) {
                // The thread gets this Target snapshot, so a later change to target cannot alter
                // what it connects to.
                legacy = new Thread(() -> runLegacy(expected, config), "signage-xmr-legacy");
                legacy.start();
            } else {
                Request request = new Request.Builder().url(config.uri().toString()).build();
                // Returns at once; the outcome arrives through RelayListener callbacks on OkHttp
                // threads.
                socket = http.newWebSocket(request, new RelayListener(expected, config));
            }
        } catch (RuntimeException connectionFailed) {
            retry(expected);
        }
    }

    /**
     * Runs on its own thread outside the monitor; a refused connect, a bad frame layout, an
     * exception or an interrupt all end in the finally block.
     */
    private void runLegacy(long expected, Target config) {
        try (ZContext context = new ZContext()) {
            ZMQ.Socket subscription = context.createSocket(SocketType.SUB);
            subscription.setLinger(0);
            // The receive timeout bounds each wait to 1 s, so the loop can check for interruption.
            subscription.setReceiveTimeOut(1_000);
            // Limit the frame size before memory is allocated for
            // unauthenticated frames.
            subscription.setMaxMsgSize(MAX_LEGACY_FRAME);
            // Subscribes to the configured channel and to the "H" topic, whose messages only mark
            // the link as connected.
            if (!subscription.subscribe(config.channel()) || !subscription.subscribe("H")
                    || !subscription.connect(config.uri().toString())) {
                throw new IOException("Conexão XMR legada recusada");
            }
            while (!Thread.currentThread().isInterrupted()) {
                // ZeroMQ reports timeout as a null message, not an exception;
                // check interruption before its next blocking receive.
                byte[] topicBytes = subscription.recv();
                if (topicBytes == null) {
                    continue;
                }
                String topic = new String(topicBytes, StandardCharsets.UTF_8);
                if ("H".equals(topic) && !subscription.hasReceiveMore()) {
                    deliver(expected, "H");
                    continue;
                }
                // nextFrame yields null when no frame follows, so a short message leaves key or
                // payload null and is skipped below.
                byte[] key = nextFrame(subscription);
                byte[] encrypted = nextFrame(subscription);
                if (subscription.hasReceiveMore()) {
                    // A message carries at most topic, key and payload frames.
                    throw new IOException("Mensagem XMR com estrutura inválida");
                }
                if ("H".equals(topic)) {
                    deliver(expected, "H");
                } else if (config.channel().equals(topic) && key != null && encrypted != null)
                    try {
                        // A decode IOException drops only this message; a RuntimeException ends
                        // the loop and triggers a reconnect.
                        deliver(expected, LegacyXmr.decode(key, encrypted, identity.privateKey()));
                    } catch (IOException discarded) {
                        // Undecodable messages are dropped.
                    }
            }
        } catch (IOException | RuntimeException ended) {
            // Recover below.
        } finally {
            // Retries only if this thread is still the current legacy thread of the current
            // generation; a thread stopped by cancelTransport finds legacy cleared or replaced and
            // exits silently.
            synchronized (this) {
                if (active(expected) && legacy == Thread.currentThread()) {
                    legacy = null;
                    retry(expected);
                }
            }
        }
    }

    private static byte[] nextFrame(ZMQ.Socket subscription) {
        return subscription.hasReceiveMore() ? subscription.recv() : null;
    }

    private boolean active(long expected) {
        return !closed && target != null && generation == expected;
    }

    /**
     * Returning while a retry is pending merges repeated failure signals from one attempt into a
     * single reconnect.
     */
    private void retry(long expected) {
        if (!active(expected) || pending != null) {
            return;
        }
        transition(RETRYING);
        long jitter = retryMillis / 5L;
        // Jitter is ±20%: at 10000 ms the delay falls between 8000 and 12000 ms and the base
        // becomes 20000; at 160000 it becomes min(320000, 300000).
        long delay = retryMillis + ThreadLocalRandom.current().nextLong(-jitter, jitter + 1L);
        retryMillis = Math.min(MAX_RETRY_MILLIS, retryMillis * 2L);
        schedule(expected, delay);
    }

    /**
     * On the legacy thread parsing runs outside the monitor; onMessage already holds the monitor
     * and re-enters it here.
     */
    private void deliver(long expected, String text) {
        if (text.length() > MAX_TEXT_LENGTH) {
            return;
        }
        XmrCommand command;
        try {
            // parse returns null for stale or unknown actions; such messages, like "H", still
            // reset the backoff and mark the link connected without reaching onCommand.
            command = "H".equalsIgnoreCase(text) ? null : XmrCommand.parse(text, Instant.now());
        } catch (JSONException | RuntimeException malformed) {
            return;
        }
        synchronized (this) {
            if (!active(expected)) {
                return;
            }
            retryMillis = FIRST_RETRY_MILLIS;
            transition(CONNECTED);
            if (command != null) {
                // The listener runs under the client's monitor on a transport thread, so a slow
                // listener delays every other client operation.
                listener.onCommand(command);
            }
        }
    }

    private void transition(String next) {
        if (!state.equals(next)) {
            state = next;
            listener.onState(next);
        }
    }

    /** Receives decoded event and status changes. */
    public interface Listener {
        void onCommand(XmrCommand command);

        /**
         * No-op default, so implementers need only onCommand.
         */
        default void onState(String state) {
        }
    }

    /**
     * Record equality covers all four components, so a change to the CMS key alone makes
     * changeTarget reconnect.
     */
    private record Target(URI uri, String cmsKey, String channel, boolean legacy) {
    }

    /**
     * Each instance is bound to one generation and Target; its callbacks act only while both still
     * match and socket is this WebSocket.
     */
    private final class RelayListener extends WebSocketListener {
        private final long expected;
        private final Target config;

        RelayListener(long expected, Target config) {
            this.expected = expected;
            this.config = config;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (XmrClient.this) {
                // A socket that opens after its target was replaced is cancelled.
                if (!active(expected) || socket != webSocket) {
                    webSocket.cancel();
                    return;
                }
                try {
                    String init = new JSONObject()
                            .put("type", "init")
                            .put("key", config.cmsKey())
                            .put("channel", config.channel())
                            .toString();
                    // CONNECTED is reported only once OkHttp accepts the init message for sending.
                    if (webSocket.send(init)) {
                        transition(CONNECTED);
                        return;
                    }
                } catch (JSONException ignored) {
                    // Handled like a failed send below.
                }
                // A failed send cancels the socket and schedules a retry; a later onFailure for it
                // finds socket cleared and does nothing.
                webSocket.cancel();
                disconnected(webSocket);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (XmrClient.this) {
                // Messages from a superseded socket are ignored.
                if (socket == webSocket) {
                    deliver(expected, text);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close with normal closure 1000, so onClosed follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            disconnected(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
            disconnected(webSocket);
        }

        /**
         * Clearing socket before retrying turns repeated close or failure callbacks for the same
         * socket into no-ops.
         */
        private void disconnected(WebSocket webSocket) {
            synchronized (XmrClient.this) {
                if (active(expected) && socket == webSocket) {
                    socket = null;
                    retry(expected);
                }
            }
        }
    }
}
