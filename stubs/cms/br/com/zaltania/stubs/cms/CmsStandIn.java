/*
 * Answers XMDS SOAP calls, media downloads and command posts from a content folder.
 * cms.properties, displays.txt and settings.properties are read again on every call, so edits to
 * the folder show up without a restart. Registered displays and relay sockets are held only in
 * memory.
 */
package br.com.zaltania.stubs.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * CMS stand-in (a CMS commands other machines, so it is not rebuilt): a small server on 127.0.0.1
 * that answers XMDS from a content folder, relays XMR commands over WebSocket and publishes them
 * over ZeroMQ for the legacy transport.
 *
 * <p>The folder holds cms.properties (serverKey, xmrCmsKey), displays.txt (authorized hardware
 * keys), settings.properties (display settings; {zmq} stands for the ZeroMQ address),
 * schedule.xml, layouts/ (.xlf, layout code in the root's code attribute), media/ (served over
 * HTTP), dependencies/ (GetFile only), widgets/ (pages named layout_region_widget.html, from
 * GetResource) and, while it exists, rate-limit (an HTTP 429 with its seconds as Retry-After).
 * What displays send is written into the output folder. An operator sends a command by POSTing its
 * JSON to /command?display=HARDWAREKEY; createdDt and ttl are filled in when missing.
 */
public final class CmsStandIn implements AutoCloseable {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private final File folder;
    private final File output;
    private final MockWebServer server = new MockWebServer();
    private final ZContext zmq = new ZContext();
    private final ZMQ.Socket publisher;
    private final String zmqAddress;
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Display> displays = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> relay = new ConcurrentHashMap<>();
    private final AtomicInteger received = new AtomicInteger();

    private record Display(String name, String channel, String publicKey) {}

    public CmsStandIn(File folder, File output, int port) throws IOException {
        this.folder = folder;
        this.output = output;
        if (!output.isDirectory() && !output.mkdirs()) throw new IOException("Pasta de saída indisponível: " + output);
        publisher = zmq.createSocket(SocketType.PUB);
        int zmqPort = publisher.bindToRandomPort("tcp://127.0.0.1");
        zmqAddress = "tcp://127.0.0.1:" + zmqPort;
        // Every second a single "H" frame is published with no channel frame before it.
        heartbeat.scheduleAtFixedRate(this::beat, 1, 1, TimeUnit.SECONDS);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception error) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(error));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String serverKey() throws IOException {
        return properties("cms.properties").getProperty("serverKey", "");
    }

    public String zmqAddress() {
        return zmqAddress;
    }

    public boolean relayed(String hardwareKey) {
        Display display = displays.get(hardwareKey);
        return display != null && relay.containsKey(display.channel());
    }

    /**
     * Sends a command to a registered display: over the relay when it has joined it, and over
     * ZeroMQ, its session key wrapped with the display's public key.
     */
    public synchronized void send(String hardwareKey, String json) throws Exception {
        Display display = displays.get(hardwareKey);
        if (display == null) throw new IOException("Display não registrado: " + hardwareKey);
        JSONObject command = new JSONObject(json);
        if (!command.has("createdDt")) command.put("createdDt", OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        if (!command.has("ttl")) command.put("ttl", 120);
        String message = command.toString();
        WebSocket socket = relay.get(display.channel());
        if (socket != null) socket.send(message);
        if (!display.publicKey().isEmpty()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(display.publicKey())));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            publisher.sendMore(display.channel());
            publisher.sendMore(Base64.getEncoder().encodeToString(rsa.doFinal(key)));
            publisher.send(Base64.getEncoder().encodeToString(rc4.doFinal(message.getBytes(StandardCharsets.UTF_8))));
        }
    }

    private synchronized void beat() {
        publisher.send("H");
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/xmr")) return new MockResponse().withWebSocketUpgrade(new Relay());
        if (path.equals("/command") && request.getMethod().equals("POST")) {
            send(request.getRequestUrl().queryParameter("display"), request.getBody().readUtf8());
            return new MockResponse().setBody("enviado\n");
        }
        File limit = new File(folder, "rate-limit");
        if (limit.isFile()) {
            return new MockResponse().setResponseCode(429)
                    .setHeader("Retry-After", read(limit).trim());
        }
        if (path.startsWith("/media/") && request.getMethod().equals("GET")) {
            File file = new File(new File(folder, "media"), path.substring("/media/".length()));
            if (!file.isFile() || !file.getParentFile().equals(new File(folder, "media"))) return new MockResponse().setResponseCode(404);
            return new MockResponse().setBody(new okio.Buffer().write(Files.readAllBytes(file.toPath())));
        }
        if (path.equals("/xmds.php") && request.getMethod().equals("POST")) return xmds(request.getBody().readUtf8());
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse xmds(String body) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        Element call = firstElement(firstElement(envelope));
        String operation = call.getLocalName();
        Properties values = new Properties();
        for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) values.setProperty(element.getLocalName(), element.getTextContent());
        }
        if (!values.getProperty("serverKey", "").equals(serverKey())) return fault("Chave do CMS inválida.");
        String hardwareKey = values.getProperty("hardwareKey", "");
        boolean authorized = lines("displays.txt").contains(hardwareKey);
        if (operation.equals("RegisterDisplay")) {
            // Any hardware key that registers is recorded, even one still waiting for approval,
            // and a second registration replaces the first.
            displays.put(hardwareKey, new Display(values.getProperty("displayName", ""),
                    values.getProperty("xmrChannel", ""), values.getProperty("xmrPubKey", "")));
            if (!authorized) return result(operation, "<display code=\"WAITING\" message=\"Display "
                    + escape(hardwareKey) + " aguardando aprovação.\"/>");
            StringBuilder display = new StringBuilder("<display code=\"READY\" message=\"Display autorizado.\">");
            Properties settings = properties("settings.properties");
            for (String name : settings.stringPropertyNames()) {
                display.append('<').append(name).append('>')
                        .append(escape(settings.getProperty(name).replace("{zmq}", zmqAddress)))
                        .append("</").append(name).append('>');
            }
            return result(operation, display.append("</display>").toString());
        }
        if (!authorized) return fault("Display não autorizado.");
        return switch (operation) {
            case "RequiredFiles" -> result(operation, requiredFiles());
            // Every authorized display gets the same schedule.xml and, at registration, the same
            // settings; nothing is kept per display.
            case "Schedule" -> result(operation, read(new File(folder, "schedule.xml")));
            case "GetFile" -> result(operation, chunk(values));
            case "GetResource" -> result(operation, read(new File(new File(folder, "widgets"),
                    values.getProperty("layoutId") + "_" + values.getProperty("regionId") + "_"
                            + values.getProperty("mediaId") + ".html")));
            case "MediaInventory" -> keep(operation, hardwareKey, "xml", values.getProperty("mediaInventory"));
            case "NotifyStatus" -> keep(operation, hardwareKey, "json", values.getProperty("status"));
            case "SubmitStats" -> keep(operation, hardwareKey, "xml", values.getProperty("statXml"));
            case "SubmitLog" -> keep(operation, hardwareKey, "xml", values.getProperty("logXml"));
            case "SubmitScreenShot" -> {
                Files.write(new File(output, hardwareKey + "-screenshot-" + received.incrementAndGet() + ".jpg").toPath(),
                        Base64.getMimeDecoder().decode(values.getProperty("screenShot", "")));
                yield result(operation, "true");
            }
            default -> fault("Operação desconhecida: " + operation);
        };
    }

    private String requiredFiles() throws Exception {
        StringBuilder files = new StringBuilder("<files>");
        for (File layout : listed("layouts", ".xlf")) {
            var factory = DocumentBuilderFactory.newInstance();
            String code = factory.newDocumentBuilder().parse(layout).getDocumentElement().getAttribute("code");
            files.append(entry("layout", layout.getName().replace(".xlf", ""), layout, "xmds", "", "code=\"" + escape(code) + "\""));
        }
        // Media ids are assigned from 101 in sorted name order, so adding a file can shift the ids
        // of later files.
        int id = 100;
        for (File media : listed("media", "")) {
            files.append(entry("media", Integer.toString(++id), media, "http", "/media/" + media.getName(),
                    "saveAs=\"" + escape(media.getName()) + "\""));
        }
        for (File dependency : listed("dependencies", "")) {
            files.append(entry("dependency", dependency.getName(), dependency, "xmds", "",
                    "saveAs=\"" + escape(dependency.getName()) + "\" fileType=\"bundle\""));
        }
        for (File widget : listed("widgets", ".html")) {
            String[] parts = widget.getName().replace(".html", "").split("_");
            files.append("<file type=\"widget\" id=\"").append(escape(parts[2])).append("\" layoutId=\"").append(escape(parts[0]))
                    .append("\" regionId=\"").append(escape(parts[1])).append("\" mediaId=\"").append(escape(parts[2]))
                    .append("\" updated=\"").append(widget.lastModified() / 1000).append("\" updateInterval=\"60\"/>");
        }
        return files.append("</files>").toString();
    }

    private String entry(String type, String id, File file, String download, String path, String extra) throws Exception {
        byte[] content = Files.readAllBytes(file.toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", value));
        return "<file type=\"" + type + "\" id=\"" + escape(id) + "\" size=\"" + content.length + "\" md5=\"" + md5
                + "\" download=\"" + download + "\" path=\"" + escape(path) + "\" " + extra + "/>";
    }

    private String chunk(Properties values) throws IOException {
        String type = values.getProperty("fileType", "");
        String id = values.getProperty("fileId", "");
        File file = type.equals("layout") ? new File(new File(folder, "layouts"), id + ".xlf")
                : new File(new File(folder, "dependencies"), id);
        if (id.contains("/") || id.contains("..") || !file.isFile()) throw new IOException("Arquivo desconhecido: " + id);
        byte[] content = Files.readAllBytes(file.toPath());
        int offset = (int) Math.min(content.length, Long.parseLong(values.getProperty("chunkOffset", "0")));
        int size = (int) Math.min(content.length - offset, Long.parseLong(values.getProperty("chunkSize", "0")));
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(content, offset, offset + size));
    }

    private MockResponse keep(String operation, String hardwareKey, String extension, String content) throws IOException {
        Files.writeString(new File(output, hardwareKey + "-" + operation + "-" + received.incrementAndGet() + "." + extension).toPath(),
                content == null ? "" : content);
        return result(operation, "true");
    }

    private static MockResponse result(String operation, String value) {
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><tns:"
                        + operation + "Response xmlns:tns=\"urn:xmds\"><result>" + escape(value) + "</result></tns:"
                        + operation + "Response></soap:Body></soap:Envelope>");
    }

    private static MockResponse fault(String message) {
        return new MockResponse().setResponseCode(500).setHeader("Content-Type", "text/xml; charset=utf-8").setBody(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP
                        + "\"><soap:Body><soap:Fault><faultcode>soap:Sender</faultcode><faultstring>" + escape(message)
                        + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }

    private static Element firstElement(Element parent) throws IOException {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) return element;
        }
        throw new IOException("Envelope SOAP incompleto");
    }

    private List<File> listed(String directory, String suffix) {
        File[] files = new File(folder, directory).listFiles(file -> file.isFile() && file.getName().endsWith(suffix));
        List<File> sorted = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        sorted.sort(null);
        return sorted;
    }

    private List<String> lines(String name) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? read(file).lines().map(String::trim).toList() : List.of();
    }

    private Properties properties(String name) throws IOException {
        Properties values = new Properties();
        File file = new File(folder, name);
        if (file.isFile()) try (var input = new FileInputStream(file)) { values.load(input); }
        return values;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The relay: a display joins its channel with an init message carrying the CMS's XMR key. */
    private final class Relay extends WebSocketListener {
        private String channel;

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject init = new JSONObject(text);
                if (init.optString("type").equals("init")
                        && init.optString("key").equals(properties("cms.properties").getProperty("xmrCmsKey", ""))) {
                    channel = init.getString("channel");
                    relay.put(channel, socket);
                } else socket.close(1008, "chave XMR inválida");
            } catch (Exception invalid) {
                socket.close(1008, "init inválido");
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) {
            if (channel != null) relay.remove(channel, socket);
        }

        @Override public void onFailure(WebSocket socket, Throwable failure, Response response) {
            if (channel != null) relay.remove(channel, socket);
        }
    }

    @Override public void close() throws IOException {
        heartbeat.shutdownNow();
        for (WebSocket socket : relay.values()) socket.close(1001, "CMS encerrado");
        relay.clear();
        server.shutdown();
        zmq.close();
    }

    /** Starts the stand-in: CmsStandIn FOLDER OUTPUT [PORT]. */
    public static void main(String[] args) throws Exception {
        CmsStandIn cms = new CmsStandIn(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 9090);
        System.out.println("CMS: " + cms.url() + "  chave do CMS: " + cms.serverKey());
        System.out.println("XMR (ZeroMQ): " + cms.zmqAddress() + "  comandos: POST " + cms.url() + "/command?display=ID");
        System.out.println("Recebido dos displays: " + cms.output.getAbsolutePath());
        Thread.currentThread().join();
    }
}
