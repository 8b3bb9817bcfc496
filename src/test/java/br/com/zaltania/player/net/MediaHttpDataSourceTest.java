package br.com.zaltania.player.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote media read through the endpoint policy: redirects re-checked, ranges honoured. */
@RunWith(RobolectricTestRunner.class)
public class MediaHttpDataSourceTest {
    @Test public void videoWidgetReadsRemoteMediaThroughThePolicy() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The path is relative, so the test only finds the MP4 when it runs from the project
            // root.
            byte[] video = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("stubs/cms-content/media/video.mp4"));
            server.setDispatcher(new Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest request) {
                    // Every path gets the same body, so only the recorded path and headers show
                    // what the player asked for.
                    return new MockResponse().setBody(new okio.Buffer().write(video));
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            java.io.File generation = java.nio.file.Files.createTempDirectory("gen").toFile();
            // The name 8.xlf matches default file="8" in the schedule given to show below; the
            // widget's uri points at this server.
            java.nio.file.Files.writeString(new java.io.File(generation, "8.xlf").toPath(), "<layout><region id=\"r1\">"
                    + "<media id=\"w1\" type=\"video\"><options><uri>" + server.url("/remoto.mp4") + "</uri></options></media></region></layout>");
            android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
            android.widget.FrameLayout host = new android.widget.FrameLayout(activity);
            activity.setContentView(host);
            br.com.zaltania.player.content.PlaybackEngine engine = new br.com.zaltania.player.content.PlaybackEngine(
                    activity, host, new EndpointPolicy(true), new br.com.zaltania.player.content.PlaybackEngine.Observer() {
                        @Override public void fault(String detail) { }
                        @Override public void played(long layout, String widget, String type, long start, long end) { }
                    });
            engine.show(generation, "<schedule><default file=\"8\"/></schedule>");
            // until runs the main looper between checks, so work the engine posts there gets to
            // run; one request is enough to pass.
            assertTrue(br.com.zaltania.stubs.device.PlayerHost.until(() -> server.getRequestCount() > 0, java.time.Duration.ofSeconds(20)));
            RecordedRequest request = server.takeRequest();
            assertEquals("/remoto.mp4", request.getPath());
            // The same fixed User-Agent is checked again on the plain data source in the next
            // test.
            assertEquals("ZaltaNia Player Autoral", request.getHeader("User-Agent"));
            engine.close();
        }
    }

    @Test public void readsRangesAcrossCheckedRedirectsAndRefusesWhatThePolicyBlocks() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest request) {
                    // /video redirects to the relative /real, /fora redirects to an outside HTTPS
                    // host, and /real answers 206 with three bytes only for Range bytes=2-4.
                    return switch (request.getPath()) {
                        case "/video" -> new MockResponse().setResponseCode(302).setHeader("Location", "/real");
                        case "/fora" -> new MockResponse().setResponseCode(307).setHeader("Location", "https://cdn.signcdn.com/v.mp4");
                        case "/real" -> "bytes=2-4".equals(request.getHeader("Range"))
                                ? new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 2-4/10").setBody("234")
                                : new MockResponse().setBody("0123456789");
                        default -> new MockResponse().setResponseCode(404);
                    };
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            MediaHttpDataSource source = new MediaHttpDataSource(new EndpointPolicy(true));
            // Position 2 and length 3 become bytes=2-4 (inclusive), and open returns 3. A source
            // that dropped the Range header after the redirect would get the 10-byte body instead.
            assertEquals(3, source.open(new DataSpec.Builder().setUri(server.url("/video").toString()).setPosition(2).setLength(3).build()));
            byte[] buffer = new byte[8];
            int read = source.read(buffer, 0, buffer.length);
            assertEquals("234", new String(buffer, 0, read, StandardCharsets.US_ASCII));
            // getUri reports where the redirect led, not the /video URI that was opened.
            assertTrue(source.getUri().toString().endsWith("/real"));
            source.close();
            // takeRequest returns the oldest request, the one to /video, so the header is checked
            // on the first hop.
            assertEquals("ZaltaNia Player Autoral", server.takeRequest().getHeader("User-Agent"));

            // /video on this server opened under the same policy, so this refusal comes from the
            // Location target of /fora.
            IOException blocked = assertThrows(IOException.class, () -> new MediaHttpDataSource(new EndpointPolicy(true))
                    .open(new DataSpec(android.net.Uri.parse(server.url("/fora").toString()))));
            assertEquals("Destino bloqueado pela política de rede ZaltaNia.", blocked.getMessage());
            // With false, the plain-HTTP URL is refused, and the message names HTTPS or WSS.
            IOException plain = assertThrows(IOException.class, () -> new MediaHttpDataSource(new EndpointPolicy(false))
                    .open(new DataSpec(android.net.Uri.parse(server.url("/real").toString()))));
            assertEquals("O destino exige HTTPS ou WSS. Ative HTTP apenas em ambiente controlado.", plain.getMessage());
        }
    }
}
