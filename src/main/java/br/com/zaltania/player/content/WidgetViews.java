/*
 * Turns layout widgets into Android views in two steps. prepare resolves a widget's cached files,
 * media URIs, decoded bitmap, HTML page or inline markup, and background audio into a Prepared
 * record, and throws IOException when the content cannot be shown. mount then builds the view from
 * that record plus widget options, creates ExoPlayer instances for media and background audio, and
 * returns them in Mounted, whose release tears them down. Every player reads through one shared
 * media source factory, and HTML package archives are unpacked under the cache folder
 * "html-packages".
 */
package br.com.zaltania.player.content;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import br.com.zaltania.player.R;
import br.com.zaltania.player.net.EndpointPolicy;
import br.com.zaltania.player.net.MediaHttpDataSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class WidgetViews {
    private final Activity activity;
    private final EndpointPolicy policy;
    /**
     * Shared by every player built here, so cached files and remote URLs go through the same data
     * source, remote reads through MediaHttpDataSource bound to the policy.
     */
    private final DefaultMediaSourceFactory sources;
    private final File packages;
    private final boolean useSurfaceView;
    /**
     * Passed through to LocalWebContent.create for each HTML view.
     */
    private final boolean hardwareWebView;

    WidgetViews(Activity activity, EndpointPolicy policy, boolean useSurfaceView, boolean hardwareWebView) {
        this.activity = activity;
        this.policy = policy;
        sources = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, () -> new MediaHttpDataSource(policy)));
        packages = new File(activity.getCacheDir(), "html-packages");
        this.useSurfaceView = useSurfaceView;
        this.hardwareWebView = hardwareWebView;
    }

    /**
     * Handles spacer, image, media and HTML package types directly. Every other type falls
     * through, in order, to a page pre-rendered in generation, a local .html uri, inline html,
     * embedHtml or text options, and otherwise fails with an IOException whose message separates
     * missing local content from remote pages.
     */
    Prepared prepare(
            File generation,
            CachedMedia media,
            long layoutId,
            String regionId,
            ContentLayout.Widget widget,
            int screenWidth,
            int screenHeight
    ) throws IOException {
        String type = widget.type();
        String uri = widget.option("uri").trim();
        List<Audio> tracks = new ArrayList<>();
        // Tracks are looked up without a file id, and a track that cannot be resolved is dropped
        // so the widget still shows.
        for (ContentLayout.Track track : widget.tracks()) {
            try {
                tracks.add(new Audio(mediaUri(media, track.uri(), ""), track.loop(), track.volume()));
            } catch (IOException ignored) {
            }
        }
        switch (type) {
            case "spacer":
                return new Prepared(type, null, null, null, null, null, tracks);
            case "image":
                File file = localFile(media, uri, widget.fileId());
                // Decoded at screen size; null means BitmapFactory could not decode the file.
                Bitmap bitmap = bitmap(file, screenWidth, screenHeight);
                if (bitmap == null) {
                    throw new IOException("Imagem sem formato decodificável");
                }
                return new Prepared(type, null, bitmap, null, null, null, tracks);
            case "video", "localvideo", "audio", "hls", "stream":
                // Media widgets may give their address in url instead of uri.
                if (ContentXml.blank(uri)) {
                    uri = widget.option("url").trim();
                }
                return new Prepared(type, mediaUri(media, uri, widget.fileId()), null, null, null, null, tracks);
            case "htmlpackage", "html_package", "htz":
                // With a blank uri the archive is looked up by the file id plus ".htz".
                File archive = localFile(media, first(uri, widget.fileId() + ".htz"), widget.fileId());
                File root = LocalWebContent.mount(archive, packages);
                // The nominated page defaults to index.html, is URL-decoded and must exist inside
                // the mounted root; the result is typed "html" so mount takes the web view path.
                String page = first(widget.option("nominatedFile"), "index.html");
                page = Uri.decode(page.trim());
                if (!ContentXml.contained(root, page).isFile()) {
                    throw new IOException("Página indicada no pacote HTML indisponível");
                }
                return new Prepared("html", null, null, root, page, null, tracks);
            default:
                break;
        }
        // Pages pre-rendered into the generation folder take precedence.
        String primary = layoutId + "_" + regionId + "_" + widget.id() + ".html";
        String cached = firstExisting(
            generation,
            primary,
            "resource-" + layoutId + "-" + regionId + "-" + widget.id() + ".html");
        if (cached != null) {
            return new Prepared("html", null, null, generation, cached, null, tracks);
        }
        if (!ContentXml.blank(uri) && uri.toLowerCase(Locale.ROOT).endsWith(".html") && !remote(uri)) {
            File page = ContentXml.contained(generation, Uri.decode(uri));
            if (!page.isFile()) {
                throw new IOException("Página local indisponível");
            }
            // Strips the canonical generation path and its separator, so "/data/gen/pages/a.html"
            // under "/data/gen" becomes "pages/a.html".
            String relative = page.getPath().substring(generation.getCanonicalPath().length() + 1);
            return new Prepared("html", null, null, generation, relative, null, tracks);
        }
        String html = first(widget.option("html"), widget.option("embedHtml"), widget.option("text"));
        if (!ContentXml.blank(html)) {
            // Markup with any '<', or any widget with a script option, becomes HTML; "Hello" alone
            // becomes plain text, while "<b>Hi</b>" becomes HTML.
            if (html.indexOf('<') >= 0 || !ContentXml.blank(widget.option("script"))) {
                type = "html";
            } else {
                type = "text";
            }
            if (type.equals("html")) {
                html = document(html, widget);
            }
            return new Prepared(type, null, null, generation, primary, html, tracks);
        }
        // A webpage widget always gets the remote message.
        if (!type.equals("webpage") && !remote(uri) && !remote(widget.option("url"))) {
            throw new IOException("Recurso local indisponível para " + type);
        }
        throw new IOException("Página remota indisponível no modo de rede local");
    }

    /**
     * Static views call started at once, while players call it when playback begins. Players are
     * collected as they are created so that any exception releases all of them before it is
     * rethrown.
     */
    Mounted mount(ContentLayout.Widget widget, Prepared prepared, Runnable started, Runnable ended, Consumer<String> errors) throws IOException {
        List<ExoPlayer> players = new ArrayList<>();
        try {
            View main = switch (prepared.type()) {
                case "image" -> {
                    ImageView image = imageView(widget, prepared.bitmap());
                    started.run();
                    yield image;
                }
                case "html" -> {
                    View web = LocalWebContent.create(activity, prepared.webRoot(), prepared.page(), prepared.markup(), hardwareWebView);
                    started.run();
                    yield web;
                }
                case "text" -> {
                    TextView text = new TextView(activity);
                    text.setGravity(Gravity.CENTER);
                    text.setTextColor(Color.WHITE);
                    // Font size defaults to 24 and is never below 1.
                    text.setTextSize((float) Math.max(1.0, ContentXml.number(widget.option("fontSize"), 24.0)));
                    text.setText(prepared.markup());
                    // A ticker scrolls as a single-line marquee; -1 repeats without end and
                    // selection is what lets a TextView marquee run.
                    if (widget.type().equals("ticker")) {
                        text.setSingleLine(true);
                        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        text.setMarqueeRepeatLimit(-1);
                        text.setSelected(true);
                    }
                    started.run();
                    yield text;
                }
                case "spacer" -> {
                    View spacer = new View(activity);
                    started.run();
                    yield spacer;
                }
                default -> {
                    // Loops only when the loop option is exactly "1"; volume defaults to 100.
                    ExoPlayer player = player(prepared.media(), prepared.type().equals("hls"), widget.option("loop").equals("1"), ContentXml.integer(widget.option("volume"), 100));
                    players.add(player);
                    player.addListener(new Player.Listener() {
                        @Override public void onIsPlayingChanged(boolean playing) { if (playing) started.run(); }
                        // Natural end finishes the widget only when its duration is zero; with any
                        // other duration the end of playback does not call ended.
                        @Override public void onPlaybackStateChanged(int state) { if (state == Player.STATE_ENDED && widget.durationMillis() == 0) ended.run(); }
                        // A playback error reports its code name and then ends the widget.
                        @Override public void onPlayerError(PlaybackException error) { errors.accept(error.getErrorCodeName()); ended.run(); }
                    });
                    View view;
                    // Audio needs no picture, so an empty view stands in.
                    if (prepared.type().equals("audio")) {
                        view = new View(activity);
                    } else {
                        // The choice of surface or texture layout comes from the constructor flag.
                        int layout = useSurfaceView ? R.layout.zaltania_video_surface : R.layout.zaltania_video_texture;
                        PlayerView playerView = (PlayerView) activity.getLayoutInflater().inflate(layout, null, false);
                        playerView.setUseController(false);
                        // stretch fills the region and ignores aspect ratio; anything else fits
                        // inside it.
                        playerView.setResizeMode(widget.option("scaleType").equalsIgnoreCase("stretch") ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        playerView.setPlayer(player);
                        view = playerView;
                    }
                    player.prepare();
                    player.play();
                    yield view;
                }
            };
            // Background audio tracks play as a separate playlist, each with its own volume and loop setting.
            if (!prepared.tracks().isEmpty()) {
                ExoPlayer audio = new ExoPlayer.Builder(activity).setMediaSourceFactory(sources).build();
                players.add(audio);
                List<MediaItem> items = new ArrayList<>();
                for (Audio track : prepared.tracks()) {
                    items.add(MediaItem.fromUri(track.media()));
                }
                audio.setMediaItems(items);
                // The first track's volume and loop are set before playback, and each transition
                // applies the settings of the track at the new index.
                audioSettings(audio, prepared.tracks().get(0));
                audio.addListener(new Player.Listener() {
                    @Override public void onMediaItemTransition(MediaItem item, int reason) {
                        int index = audio.getCurrentMediaItemIndex();
                        if (index >= 0 && index < prepared.tracks().size()) {
                            audioSettings(audio, prepared.tracks().get(index));
                        }
                    }
                });
                audio.prepare();
                audio.play();
            }
            return new Mounted(main, players);
        } catch (RuntimeException | IOException error) {
            for (ExoPlayer player : players) {
                player.release();
            }
            throw error;
        }
    }

    /**
     * The default "center" scale type uses a matrix computed on layout to fit and align the
     * bitmap; any other value stretches it with FIT_XY.
     */
    private ImageView imageView(ContentLayout.Widget widget, Bitmap bitmap) {
        ImageView image = new ImageView(activity);
        String type = first(widget.option("scaleType"), "center");
        image.setScaleType(type.equalsIgnoreCase("center")
            ? ImageView.ScaleType.MATRIX
            : ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap);
        if (type.equalsIgnoreCase("center")) {
            // Fit the bitmap inside the view and place it according to align/valign.
            image.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                float width = right - left;
                float height = bottom - top;
                float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
                float slackX = width - bitmap.getWidth() * scale;
                float slackY = height - bitmap.getHeight() * scale;
                float x = switch (widget.option("align")) {
                    case "left" -> 0f;
                    case "right" -> slackX;
                    default -> slackX / 2f;
                };
                float y = switch (widget.option("valign")) {
                    case "top" -> 0f;
                    case "bottom" -> slackY;
                    default -> slackY / 2f;
                };
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate(x, y);
                image.setImageMatrix(matrix);
            });
        }
        return image;
    }

    private static void audioSettings(ExoPlayer player, Audio track) {
        // Clamped to 0..100 and scaled to the player's 0..1 range: 150 gives 1.0 and 50 gives 0.5.
        player.setVolume(Math.max(0, Math.min(100, track.volume())) / 100f);
        player.setRepeatMode(track.loop() ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    private ExoPlayer player(Uri media, boolean live, boolean loop, int volume) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(media);
        // HLS is forced to the M3U8 MIME type so the factory builds an HLS source even when the
        // URL lacks that extension.
        if (live) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        ExoPlayer player = new ExoPlayer.Builder(activity).setMediaSourceFactory(sources).build();
        player.setVolume(Math.max(0, Math.min(100, volume)) / 100f);
        player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.setMediaItem(item.build());
        return player;
    }

    /**
     * Cached files win. Otherwise only http and https addresses are allowed and must pass the
     * endpoint policy, and an IllegalArgumentException from parsing or the policy becomes an
     * IOException.
     */
    private Uri mediaUri(CachedMedia media, String uri, String id) throws IOException {
        File file = media.find(Uri.decode(uri), id);
        if (file != null) {
            return Uri.fromFile(file);
        }
        if (!remote(uri)) {
            throw new IOException("Arquivo local de mídia indisponível");
        }
        try {
            return Uri.parse(policy.check(URI.create(uri)).toString());
        } catch (IllegalArgumentException error) {
            throw new IOException("Endereço de mídia inválido", error);
        }
    }

    /**
     * Reads only the bounds first, then decodes with a power-of-two sample size. A 4000x3000 image
     * for a 1920x1080 screen goes to sample 2 because 2000x1500 still covers the target, stops
     * because 1000 is below 1920, and decodes at 2000x1500.
     */
    static Bitmap bitmap(File file, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        int targetWidth = Math.max(1, width);
        int targetHeight = Math.max(1, height);
        // Halve while the image still covers the target, or while it exceeds 16 megapixels.
        while (bounds.outWidth / (sample * 2) >= targetWidth && bounds.outHeight / (sample * 2) >= targetHeight
                || (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > 16L * 1024L * 1024L) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Unlike mediaUri, there is no remote fallback: anything not cached fails.
     */
    static File localFile(CachedMedia media, String uri, String id) throws IOException {
        File file = media.find(Uri.decode(uri.trim()), id);
        if (file == null) {
            throw new IOException("Arquivo local de mídia indisponível");
        }
        return file;
    }

    /**
     * Returns the first non-blank name that is a file inside root, or null; a name that
     * ContentXml.contained rejects with IOException counts as absent.
     */
    private static String firstExisting(File root, String... paths) {
        for (String path : paths) {
            if (ContentXml.blank(path)) {
                continue;
            }
            try {
                if (ContentXml.contained(root, path).isFile()) {
                    return path;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Markup already containing "<html" is returned untouched, without the style and script
     * options. Fragments are wrapped in a page with no margins and a full, non-scrolling viewport,
     * plus the style and script options.
     */
    private static String document(String html, ContentLayout.Widget widget) {
        if (html.toLowerCase(Locale.ROOT).contains("<html")) {
            return html;
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{margin:0;width:100%;height:100%;overflow:hidden}"
            + widget.option("style") + "</style></head><body>" + html + "<script>"
            + widget.option("script") + "</script></body></html>";
    }

    /**
     * Returns an empty string when every value is blank.
     */
    private static String first(String... values) {
        for (String value : values) {
            if (!ContentXml.blank(value)) {
                return value;
            }
        }
        return "";
    }

    private static boolean remote(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /**
     * The type is one of image, html, text, spacer or a media type, and fields that type does not
     * use are null.
     */
    record Prepared(String type, Uri media, Bitmap bitmap, File webRoot, String page, String markup,
            List<Audio> tracks) {
    }

    record Audio(Uri media, boolean loop, int volume) {
    }

    /**
     * Release detaches the player from the PlayerView before releasing the players, and stops and
     * destroys a WebView last.
     */
    record Mounted(View view, List<ExoPlayer> players) {
        void release() {
            if (view instanceof PlayerView playerView) {
                playerView.setPlayer(null);
            }
            for (ExoPlayer player : players) {
                player.release();
            }
            if (view instanceof WebView web) {
                web.stopLoading();
                web.destroy();
            }
        }
    }
}
