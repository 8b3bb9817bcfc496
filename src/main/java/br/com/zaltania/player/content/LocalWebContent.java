/*
 * Unpacks a zipped HTML package into a directory named after a hash of the archive's path, size
 * and modification time, then shows pages from such a directory in a WebView that cannot reach the
 * network or the file system directly. mount reuses an existing directory for the same archive;
 * otherwise it unpacks into a staging directory under size and entry-count limits and renames that
 * into place. create then serves every request for a random https host, one per view, from that
 * directory through shouldInterceptRequest, and answers all other requests with 403.
 */
package br.com.zaltania.player.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class LocalWebContent {
    /**
     * Caps on total unpacked bytes (256 MiB) and on the number of archive entries, both enforced
     * in unpack.
     */
    private static final long MAX_UNPACKED = 256L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 4096;

    private LocalWebContent() {
    }

    static File mount(File archive, File workspace) throws IOException {
        if (!workspace.isDirectory() && !workspace.mkdirs()) {
            throw new IOException("Área de pacotes HTML indisponível");
        }
        // Path, size and timestamp identify the archive, so a file that changes size or
        // modification time maps to a new directory and is unpacked again.
        String identity = archive.getCanonicalPath() + '\n'
                + archive.length() + '\n' + archive.lastModified();
        File mount = new File(workspace, digest(identity));
        // An existing directory is taken as a finished unpack, since only a completed staging
        // directory is ever renamed to this name.
        if (mount.isDirectory()) {
            return mount;
        }
        // Unpacking goes into a uniquely named sibling, so a failed or partial unpack never
        // appears under the final name.
        File staging = new File(workspace, "htz-" + UUID.randomUUID());
        if (!staging.mkdir()) {
            throw new IOException("Falha ao preparar pacote HTML");
        }
        try {
            unpack(archive, staging);
            // If the rename fails but the target now exists, that existing copy is used.
            if (!staging.renameTo(mount) && !mount.isDirectory()) {
                throw new IOException("Falha ao publicar pacote HTML local");
            }
        } finally {
            // After a successful rename the staging path no longer exists and delete does nothing;
            // on failure it removes the partial tree.
            delete(staging);
        }
        return mount;
    }

    private static void unpack(File archive, File destination) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long written = 0L;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries++;
                // getSize is -1 when the entry declares no size, which passes this check; the
                // running byte count below still enforces the cap.
                if (entries > MAX_ENTRIES || entry.getSize() > MAX_UNPACKED - written) {
                    throw new IOException("Pacote HTML excede os limites");
                }
                // Each entry name is resolved against destination through ContentXml.contained
                // before any file is created.
                File target = ContentXml.contained(destination, entry.getName());
                File parent = entry.isDirectory() ? target : target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Estrutura de pacote HTML inválida");
                }
                if (entry.isDirectory()) {
                    zip.closeEntry();
                    continue;
                }
                // createNewFile fails when the path already exists, so an archive listing the same
                // file twice is rejected instead of overwriting it.
                if (!target.createNewFile()) {
                    throw new IOException("Entrada HTML duplicada");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    int read;
                    while ((read = zip.read(buffer)) >= 0) {
                        written += read;
                        if (written > MAX_UNPACKED) {
                            throw new IOException("Pacote HTML excede os limites");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
        if (entries == 0) {
            throw new IOException("Pacote HTML vazio");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    static WebView create(
            Activity activity,
            File root,
            String path,
            String inlineHtml,
            boolean hardwareAcceleration)
            throws IOException {
        // When inlineHtml is given it replaces the file at path, so only one of the two has to
        // exist.
        boolean hasPage = inlineHtml != null
                || ContentXml.contained(root, path).isFile();
        if (!hasPage) {
            throw new IOException("Página local indisponível");
        }
        // A random host under the reserved .invalid domain gives each view its own origin, one
        // that DNS never resolves, so one package's storage and requests stay apart from
        // another's.
        String host = "p-" + UUID.randomUUID() + ".content.invalid";
        WebView view = new WebView(activity);
        if (!hardwareAcceleration) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings settings = view.getSettings();
        // Direct file and content URLs and network loads are all blocked, leaving the interceptor
        // below as the only way content reaches the page; service workers get the same network
        // block further down.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        ServiceWorkerController.getInstance()
                .getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to any URL outside this view's host.
                return !isLocal(request.getUrl(), host);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning a 403 response rather than null keeps WebView from loading the
                // resource itself; only GET requests to the local host are served.
                if (!isLocal(uri, host) || !request.getMethod().equals("GET")) {
                    return denied();
                }
                String requestPath = uri.getPath();
                // Rejects the bare root "/" and any path whose first segment starts with a dot,
                // such as /.git/config.
                if (requestPath == null || requestPath.length() < 2
                        || requestPath.startsWith("/.")) {
                    return denied();
                }
                try {
                    // The leading slash is dropped, so /js/app.js resolves to js/app.js under
                    // root.
                    File target = ContentXml.contained(root, requestPath.substring(1));
                    if (!target.isFile()) {
                        return denied();
                    }
                    // no-store keeps WebView from caching the files, so each request reads the
                    // file again.
                    Map<String, String> headers = Collections.singletonMap(
                            "Cache-Control", "no-store");
                    return new WebResourceResponse(mime(target.getName()), "UTF-8",
                            200, "OK", headers, new FileInputStream(target));
                } catch (IOException ex) {
                    return denied();
                }
            }
        });
        Uri page = new Uri.Builder()
                .scheme("https")
                .authority(host)
                .path('/' + path)
                .build();
        // Inline HTML is loaded with the local page URL as its base, so relative links inside it
        // still go through the interceptor.
        if (inlineHtml == null) {
            view.loadUrl(page.toString());
        } else {
            view.loadDataWithBaseURL(page.toString(), inlineHtml,
                    "text/html", "UTF-8", null);
        }
        return view;
    }

    private static boolean isLocal(Uri uri, String host) {
        // The host must match exactly, and an explicit port or user info makes the URL foreign
        // even when the host is right.
        return "https".equals(uri.getScheme())
                && host.equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
    }

    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Fixed types for common web extensions are checked first, then URLConnection's name-based
     * guess, then application/octet-stream.
     */
    private static String mime(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) {
            return "application/javascript";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".css")) {
            return "text/css";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".wasm")) {
            return "application/wasm";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".woff")) {
            return "font/woff";
        }
        String detected = URLConnection.guessContentTypeFromName(name);
        return detected == null ? "application/octet-stream" : detected;
    }

    /**
     * Produces 64 lowercase hex characters; item & 0xff turns a signed byte such as -1 into ff
     * instead of a sign-extended value.
     */
    private static String digest(String value) {
        try {
            byte[] result = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : result) {
                output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is required on every Java platform, so this branch is treated as impossible.
            throw new AssertionError(ex);
        }
    }

    /**
     * Depth-first removal deletes children first, so each directory is empty when it is deleted;
     * failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }
}
