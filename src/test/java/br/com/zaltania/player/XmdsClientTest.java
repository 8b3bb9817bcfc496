/*
 * Exercises the XMDS client against a MockWebServer on 127.0.0.1. Its dispatcher serves plain HTTP
 * downloads and a redirect by request path, and answers everything else as SOAP, choosing the
 * operation from the SOAPAction header. Each test builds a fresh client through client(), then
 * registers, asks for the required files or submits a log. The inventory is handed to AssetStore,
 * which stages the downloads into a snapshot directory. The mutable display field lets a test
 * change what RegisterDisplay returns between two calls.
 */
package br.com.zaltania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zaltania.player.net.EndpointPolicy;
import br.com.zaltania.player.xmds.Registration;
import br.com.zaltania.player.xmds.RequiredFile;
import br.com.zaltania.player.xmds.XmdsClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The XMDS client against a local SOAP server, with AssetStore checking what it downloads. */
@RunWith(RobolectricTestRunner.class)
public class XmdsClientTest {
    /**
     * Server key every client is built with; the fault test expects it to be missing from the
     * error message.
     */
    private static final String KEY = "chave-secreta";
    /**
     * Served in chunks through GetFile whenever the request's fileType is not "bundle"; its MD5
     * goes into the inventory entry for layout 7.
     */
    private static final byte[] LAYOUT = "<layout width=\"10\" height=\"10\"/>".getBytes(StandardCharsets.UTF_8);
    /**
     * Served over plain HTTP at /arquivos/foto.png; six bytes, which matches the size="6" declared
     * in the inventory.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4, 5, 6};
    /**
     * A 100-byte dependency served through GetFile when fileType is "bundle", matching the
     * size="100" entry.
     */
    private static final byte[] BUNDLE = new byte[100];
    private final MockWebServer server = new MockWebServer();
    /**
     * Body of the RegisterDisplay answer; not final, so the registration test can swap in a
     * WAITING display before registering again.
     */
    private String display = "<display code=\"READY\" message=\"ok\"><collectInterval>90</collectInterval><xmrType>ws</xmrType></display>";

    @Before public void start() throws IOException {
        // Paths are matched first, so only requests to none of the three fixed paths reach the
        // SOAP handler.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // clone() reads a copy, so the recorded body is still whole when a test later
                // calls takeRequest() and reads it.
                String body = request.getBody().clone().readUtf8();
                return switch (request.getPath()) {
                    case "/arquivos/foto.png" -> new MockResponse().setBody(new okio.Buffer().write(PHOTO));
                    case "/arquivos/errado.png" -> new MockResponse().setBody("12345");
                    // client("/desvio") sends RegisterDisplay to this path; the test expects the
                    // client to report the 302 instead of following Location.
                    case "/desvio/xmds.php?v=7" -> new MockResponse().setResponseCode(302).setHeader("Location", "/xmds.php?v=7");
                    default -> soap(request.getHeader("SOAPAction"), body);
                };
            }
        });
        // Port 0 lets the system pick a free port; server.url() later builds addresses with it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After public void stop() throws IOException {
        server.shutdown();
    }

    private MockResponse soap(String action, String body) {
        // Keeps the text between '#' and the last character of the header; for the header
        // "urn:xmds#GetFile" in quotes, this yields GetFile.
        String operation = action.substring(action.indexOf('#') + 1, action.length() - 1);
        String result = switch (operation) {
            case "RegisterDisplay" -> display;
            // Seven entries: the test expects five kept and two skipped, and the four complete
            // names plus one pending show the kept ones are ids 7, 20, 21, 40 and 30, so the
            // "../fora.png" saveAs and the unknown type are the skipped pair.
            case "RequiredFiles" -> "<files>"
                    + "<file type=\"layout\" id=\"7\" size=\"" + LAYOUT.length + "\" md5=\"" + md5(LAYOUT) + "\" download=\"xmds\" code=\"capa\"/>"
                    + "<file type=\"media\" id=\"20\" size=\"6\" md5=\"" + md5(PHOTO) + "\" download=\"http\" path=\"/arquivos/foto.png\" saveAs=\"foto.png\"/>"
                    + "<file type=\"media\" id=\"21\" size=\"5\" md5=\"00000000000000000000000000000000\" download=\"http\" path=\"/arquivos/errado.png\" saveAs=\"errado.png\"/>"
                    + "<file type=\"dependency\" id=\"40\" size=\"100\" md5=\"" + md5(BUNDLE) + "\" download=\"xmds\" saveAs=\"pacote.js\" fileType=\"bundle\"/>"
                    + "<file type=\"widget\" id=\"30\" layoutId=\"7\" regionId=\"r1\" mediaId=\"30\"/>"
                    + "<file type=\"media\" id=\"22\" saveAs=\"../fora.png\" download=\"http\" path=\"/x\"/>"
                    + "<file type=\"desconhecido\" id=\"23\"/></files>";
            // Slices the requested chunk from the chosen file and returns it as MIME Base64; for
            // example chunkOffset 0 and chunkSize 32 returns all of LAYOUT.
            case "GetFile" -> {
                int offset = Integer.parseInt(value(body, "chunkOffset"));
                int size = Integer.parseInt(value(body, "chunkSize"));
                byte[] file = value(body, "fileType").equals("bundle") ? BUNDLE : LAYOUT;
                yield Base64.getMimeEncoder().encodeToString(java.util.Arrays.copyOfRange(file, offset, offset + size));
            }
            // Echoes the three ids back, so the test can check that the widget file 7_r1_30.html
            // holds this exact resource.
            case "GetResource" -> "<html>" + value(body, "layoutId") + "/" + value(body, "regionId") + "/" + value(body, "mediaId") + "</html>";
            // SubmitLog and any other unlisted operation get no result and fall into the fault
            // branch.
            default -> null;
        };
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
        // The fault text embeds the serverKey the request carried, so the expected message shows
        // what the client actually sent.
        if (result == null) {
            return new MockResponse().setResponseCode(500).setBody(envelope + "<soap:Fault><faultcode>soap:Sender</faultcode>"
                    + "<faultstring>Chave " + value(body, "serverKey") + " recusada</faultstring></soap:Fault></soap:Body></soap:Envelope>");
        }
        // '&' is escaped before '<' so the "&lt;" produced by the second replace is not escaped
        // again; the payload reaches the client as text inside <out>.
        return new MockResponse().setBody(envelope + "<r:" + operation + "Response xmlns:r=\"urn:xmds\"><out>"
                + result.replace("&", "&amp;").replace("<", "&lt;") + "</out></r:" + operation + "Response></soap:Body></soap:Envelope>");
    }

    /**
     * Only the channel and public key among these arguments are asserted, in the registration
     * test.
     */
    private XmdsClient client(String path) {
        return new XmdsClient(server.url(path).toString(), KEY, "tela-1", "Recepção", "{}", "canal", "chave-publica", new EndpointPolicy(true));
    }

    @Test public void registrationReadsTheDisplaySettingsOrWaits() throws Exception {
        Registration ready = client("/").register();
        assertTrue(ready.authorized());
        assertEquals("90", ready.settings().get("collectInterval"));
        // The first recorded request is RegisterDisplay, and it must carry the channel and public
        // key given to the constructor.
        String request = server.takeRequest().getBody().readUtf8();
        assertTrue(request, request.contains("<xmrChannel>canal</xmrChannel>") && request.contains("<xmrPubKey>chave-publica</xmrPubKey>"));
        // The next register() sees this WAITING answer: the display is not authorized, and the CMS
        // message is passed through.
        display = "<display code=\"WAITING\" message=\"Aguarde a aprovação\"/>";
        Registration waiting = client("/").register();
        assertFalse(waiting.authorized());
        assertEquals("Aguarde a aprovação", waiting.message());
    }

    @Test public void inventorySkipsInvalidEntriesAndDownloadsAreChecked() throws IOException {
        XmdsClient client = client("/");
        List<RequiredFile> required = client.requiredFiles();
        assertEquals(5, required.size());
        assertEquals(2, client.skippedInventoryEntries());
        AssetStore store = new AssetStore(RuntimeEnvironment.getApplication(), "ab12");
        AssetStore.Collection result = store.stage(client, required, "<schedule/>", null);
        // Layouts are saved as id plus ".xlf", and the widget as layoutId_regionId_mediaId.html;
        // errado.png only counts as pending, with the message below.
        assertEquals(Set.of("7.xlf", "foto.png", "pacote.js", "7_r1_30.html"), result.complete());
        assertEquals(1, result.pending());
        assertEquals("Falha em errado.png. O arquivo baixado diverge do inventário do CMS.", result.firstIssue());
        File directory = result.snapshot().directory();
        assertTrue(java.util.Arrays.equals(LAYOUT, Files.readAllBytes(new File(directory, "7.xlf").toPath())));
        assertTrue(java.util.Arrays.equals(PHOTO, Files.readAllBytes(new File(directory, "foto.png").toPath())));
        assertEquals("<html>7/r1/30</html>", Files.readString(new File(directory, "7_r1_30.html").toPath()));
        // The layout code from the inventory's code attribute is written as code=id, here capa=7.
        assertTrue(Files.readString(new File(directory, ".layout-codes").toPath()).contains("capa=7"));
        int downloads = server.getRequestCount();
        // Staging again with the previous snapshot must make only two more server requests, while
        // foto.png is still present in the new snapshot directory.
        AssetStore.Collection next = store.stage(client, required, "<schedule><layout file=\"7\"/></schedule>", result.snapshot());
        assertEquals(result.complete(), next.complete());
        assertTrue(java.util.Arrays.equals(PHOTO, Files.readAllBytes(new File(next.snapshot().directory(), "foto.png").toPath())));
        assertEquals(downloads + 2, server.getRequestCount());
    }

    @Test public void faultsAndRedirectsFailWithoutTheKey() {
        try {
            // SubmitLog has no case in the handler, so the server answers with a SOAP fault; the
            // expected text shows [chave] where the key "chave-secreta" would be.
            client("/").submitLog("<log/>");
            fail();
        } catch (IOException refused) {
            assertEquals("O CMS recusou SubmitLog: Chave [chave] recusada", refused.getMessage());
        }
        try {
            // The client appends its endpoint to the base path, which lands on the redirecting
            // route.
            client("/desvio").register();
            fail();
        } catch (IOException refused) {
            assertEquals("O CMS respondeu HTTP 302 em RegisterDisplay.", refused.getMessage());
        }
    }

    /**
     * Returns the text of the first <name>…</name> in the body, or "" if there is none; text
     * containing '<' is not matched.
     */
    private static String value(String body, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Lowercase hex, the same form as the inventory's md5 attributes; MD5 is required on every
     * Java platform, so the catch only rethrows.
     */
    private static String md5(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
