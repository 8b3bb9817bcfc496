package br.com.zaltania.player.xmds;

import android.util.Base64;

import br.com.zaltania.player.net.EndpointPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * XMDS client: SOAP 1.1 over HTTP POST to {@code <cms>/xmds.php?v=<version>}. Every operation
 * carries serverKey and hardwareKey, and every request goes through EndpointPolicy.open, so a
 * redirect is re-checked by the policy or refused.
 */
public final class XmdsClient {
    private static final int VERSION = 7;
    private static final String NAMESPACE = "urn:xmds";
    private static final int CHUNK = 1024 * 1024;
    private static final int MAX_RESPONSE = 64 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;

    private final URI base;
    private final URI endpoint;
    private final String serverKey;
    private final String hardwareKey;
    private final String displayName;
    private final String deviceJson;
    private final String xmrChannel;
    private final String xmrPublicKey;
    private final EndpointPolicy policy;
    private volatile int skipped;

    public XmdsClient(String cmsUrl, String serverKey, String hardwareKey, String displayName,
                      String deviceJson, String xmrChannel, String xmrPublicKey, EndpointPolicy policy) {
        String root = cmsUrl.replaceFirst("/+$", "");
        this.base = URI.create(root + "/");
        this.endpoint = URI.create(root + "/xmds.php?v=" + VERSION);
        this.serverKey = serverKey;
        this.hardwareKey = hardwareKey;
        this.displayName = displayName;
        this.deviceJson = deviceJson;
        this.xmrChannel = xmrChannel;
        this.xmrPublicKey = xmrPublicKey;
        this.policy = policy;
    }

    public int version() {
        return VERSION;
    }

    /**
     * The CMS answers with a display document: its code READY means authorized, and each child
     * element is one display setting.
     */
    public Registration register() throws IOException {
        Element display = WireXml.parse(call("RegisterDisplay", "displayName", displayName,
                "clientType", "android", "deviceInfo", deviceJson, "xmrChannel", xmrChannel,
                "xmrPubKey", xmrPublicKey));
        Map<String, String> settings = new LinkedHashMap<>();
        for (Element setting : WireXml.children(display)) {
            settings.put(WireXml.name(setting), setting.getTextContent().trim());
        }
        return new Registration("READY".equalsIgnoreCase(WireXml.attribute(display, "code")),
                WireXml.attribute(display, "message"), settings);
    }

    /**
     * Invalid entries (unknown type, bad size, a name that cannot be stored) are left out and
     * counted in skippedInventoryEntries.
     */
    public List<RequiredFile> requiredFiles() throws IOException {
        Element files = WireXml.parse(call("RequiredFiles"));
        List<RequiredFile> result = new ArrayList<>();
        int invalid = 0;
        for (Element file : WireXml.children(files)) {
            RequiredFile entry = requiredFile(file);
            if (entry == null) invalid++;
            else result.add(entry);
        }
        skipped = invalid;
        return result;
    }

    public int skippedInventoryEntries() {
        return skipped;
    }

    public String schedule() throws IOException {
        return call("Schedule");
    }

    public void mediaInventory(List<RequiredFile> required, Set<String> stored) throws IOException {
        StringBuilder xml = new StringBuilder("<files>");
        long checked = System.currentTimeMillis() / 1000L;
        for (RequiredFile file : required) {
            xml.append("<file type=\"").append(WireXml.escape(file.type()))
                    .append("\" id=\"").append(WireXml.escape(file.id()))
                    .append("\" complete=\"").append(stored.contains(file.name()) ? 1 : 0)
                    .append("\" md5=\"").append(WireXml.escape(file.md5()))
                    .append("\" lastChecked=\"").append(checked).append("\"/>");
        }
        accepted("MediaInventory", call("MediaInventory", "mediaInventory", xml.append("</files>").toString()));
    }

    public void notifyStatus(String json) throws IOException {
        accepted("NotifyStatus", call("NotifyStatus", "status", json));
    }

    public void submitStats(String xml) throws IOException {
        accepted("SubmitStats", call("SubmitStats", "statXml", xml));
    }

    public void submitLog(String xml) throws IOException {
        accepted("SubmitLog", call("SubmitLog", "logXml", xml));
    }

    public void submitScreenshot(byte[] jpeg) throws IOException {
        accepted("SubmitScreenShot", call("SubmitScreenShot", "screenShot",
                Base64.encodeToString(jpeg, Base64.NO_WRAP)));
    }

    /**
     * Files that the CMS serves over HTTP are fetched from their path; a widget's page comes from
     * GetResource and any other file from GetFile, in chunks.
     */
    public void download(RequiredFile file, File target) throws IOException {
        try (OutputStream output = new FileOutputStream(target)) {
            if ("http".equalsIgnoreCase(file.downloadMode()) && !file.path().trim().isEmpty()) {
                fetch(file.path().trim(), output);
            } else if (file.type().equals("widget")) {
                output.write(call("GetResource", "layoutId", Integer.toString(file.layoutId()),
                        "regionId", file.regionId(), "mediaId", file.mediaId())
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                for (long offset = 0; file.size() < 0 || offset < file.size(); ) {
                    long size = file.size() < 0 ? CHUNK : Math.min(CHUNK, file.size() - offset);
                    byte[] chunk = Base64.decode(call("GetFile", "fileId", file.id(),
                            "fileType", first(file.dependencyType(), file.type()), "chunkOffset", Long.toString(offset),
                            "chunkSize", Long.toString(size)), Base64.DEFAULT);
                    if (chunk.length == 0) break;
                    output.write(chunk);
                    offset += chunk.length;
                }
            }
        } catch (IllegalArgumentException invalid) {
            throw new IOException("O CMS enviou um arquivo em formato inválido.", invalid);
        }
    }

    private RequiredFile requiredFile(Element file) {
        String type = WireXml.attribute(file, "type").trim();
        String id = WireXml.attribute(file, "id").trim();
        String layoutId = WireXml.attribute(file, "layoutId").trim();
        String regionId = WireXml.attribute(file, "regionId").trim();
        String mediaId = WireXml.attribute(file, "mediaId").trim();
        String path = WireXml.attribute(file, "path").trim();
        String name = switch (type) {
            case "layout" -> id.matches("[0-9]{1,18}") ? id + ".xlf" : "";
            case "widget" -> layoutId + "_" + regionId + "_" + mediaId + ".html";
            case "media", "dependency" -> first(WireXml.attribute(file, "saveAs").trim(),
                    path.substring(path.lastIndexOf('/') + 1));
            default -> "";
        };
        try {
            int layout = layoutId.isEmpty() ? 0 : Integer.parseInt(layoutId);
            long size = number(WireXml.attribute(file, "size"), -1L);
            if (name.isEmpty() || name.length() > 240 || name.startsWith(".") || name.contains("/")
                    || name.contains("\\") || name.contains("\u0000")
                    || type.equals("widget") && (layout <= 0 || regionId.isEmpty() || mediaId.isEmpty())) {
                return null;
            }
            return new RequiredFile(id, type, name, size, WireXml.attribute(file, "md5").trim(), path,
                    layout, regionId, mediaId, WireXml.attribute(file, "download").trim(),
                    WireXml.attribute(file, "fileType").trim(),
                    number(WireXml.attribute(file, "updated"), 0L),
                    number(WireXml.attribute(file, "updateInterval"), 120L),
                    WireXml.attribute(file, "code").trim());
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    private static long number(String value, long fallback) {
        return value.trim().isEmpty() ? fallback : Long.parseLong(value.trim());
    }

    private static String first(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    private static void accepted(String operation, String result) throws IOException {
        if (!result.trim().equalsIgnoreCase("true")) {
            throw new IOException("O CMS não aceitou " + operation + ".");
        }
    }

    /**
     * Sends one operation and returns the text of its result element.
     */
    private String call(String operation, String... parameters) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"")
                .append(WireXml.SOAP).append("\"><soap:Body><tns:").append(operation)
                .append(" xmlns:tns=\"").append(NAMESPACE).append("\">");
        parameter(xml, "serverKey", serverKey);
        parameter(xml, "hardwareKey", hardwareKey);
        for (int index = 0; index < parameters.length; index += 2) {
            parameter(xml, parameters[index], parameters[index + 1]);
        }
        xml.append("</tns:").append(operation).append("></soap:Body></soap:Envelope>");
        Element envelope = WireXml.parse(post(operation, xml.toString().getBytes(StandardCharsets.UTF_8)));
        Element body = WireXml.child(envelope, "Body");
        if (body == null) throw new IOException("Resposta XML do CMS inválida.");
        Element fault = WireXml.child(body, "Fault");
        if (fault != null) {
            Element reason = WireXml.child(fault, "faultstring");
            throw new IOException("O CMS recusou " + operation + ": "
                    + hideKey(reason == null ? "" : reason.getTextContent().trim()));
        }
        List<Element> response = WireXml.children(body);
        if (response.isEmpty()) throw new IOException("Resposta XML do CMS inválida.");
        List<Element> result = WireXml.children(response.get(0));
        return result.isEmpty() ? "" : result.get(0).getTextContent();
    }

    private static void parameter(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(WireXml.escape(value == null ? "" : value))
                .append("</").append(name).append('>');
    }

    /**
     * A SOAP fault comes with HTTP 500 and is read as a fault; 429 and 503 ask the display to wait.
     * Only 307 and 308 keep the POST, so other redirects are refused.
     */
    private String post(String operation, byte[] body) throws IOException {
        URI uri = endpoint;
        for (int redirect = 0; ; redirect++) {
            HttpURLConnection connection = policy.open(uri);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "#" + operation + "\"");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int code = connection.getResponseCode();
                if ((code == 307 || code == 308) && redirect < MAX_REDIRECTS) {
                    uri = redirected(uri, connection.getHeaderField("Location"));
                    continue;
                }
                checkRateLimit(connection, code);
                if (code == 500) {
                    InputStream error = connection.getErrorStream();
                    if (error != null) return read(error);
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("O CMS respondeu HTTP " + code + " em " + operation + ".");
                }
                return read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    private void fetch(String path, OutputStream output) throws IOException {
        URI uri;
        try {
            uri = base.resolve(path);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Endereço de arquivo do CMS inválido.", invalid);
        }
        for (int redirect = 0; ; redirect++) {
            HttpURLConnection connection = policy.open(uri);
            try {
                int code = connection.getResponseCode();
                if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
                        && redirect < MAX_REDIRECTS) {
                    uri = redirected(uri, connection.getHeaderField("Location"));
                    continue;
                }
                checkRateLimit(connection, code);
                if (code != 200) throw new IOException("Download respondeu HTTP " + code + ".");
                try (InputStream input = connection.getInputStream()) {
                    byte[] block = new byte[16 * 1024];
                    for (int read; (read = input.read(block)) != -1; ) output.write(block, 0, read);
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
    }

    private URI redirected(URI from, String location) throws IOException {
        if (location == null) throw new IOException("Redirecionamento do CMS sem destino.");
        URI next;
        try {
            next = policy.check(from.resolve(location));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Redirecionamento do CMS inválido.", invalid);
        }
        if ("https".equalsIgnoreCase(from.getScheme()) && !"https".equalsIgnoreCase(next.getScheme())) {
            throw new IOException("Redirecionamento do CMS para conexão insegura.");
        }
        return next;
    }

    private static void checkRateLimit(HttpURLConnection connection, int code) throws RateLimitedException {
        if (code != 429 && code != 503) return;
        long seconds = 60L;
        try {
            String header = connection.getHeaderField("Retry-After");
            if (header != null) seconds = Math.max(1L, Math.min(86_400L, Long.parseLong(header.trim())));
        } catch (NumberFormatException ignored) {
        }
        throw new RateLimitedException(seconds);
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream input = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[16 * 1024];
            int read;
            while ((read = input.read(block)) != -1) {
                if (buffer.size() + read > MAX_RESPONSE) throw new IOException("Resposta do CMS excede o limite.");
                buffer.write(block, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String hideKey(String message) {
        return serverKey == null || serverKey.isEmpty() ? message : message.replace(serverKey, "[chave]");
    }

    /**
     * Thrown when the CMS asks the display to slow down; PlayerSession waits retryAfterSeconds.
     */
    public static final class RateLimitedException extends IOException {
        private final long retryAfterSeconds;

        public RateLimitedException(long retryAfterSeconds) {
            super("O CMS pediu para aguardar " + retryAfterSeconds + " segundo(s) antes de nova coleta.");
            this.retryAfterSeconds = retryAfterSeconds;
        }

        public long retryAfterSeconds() {
            return retryAfterSeconds;
        }
    }
}
