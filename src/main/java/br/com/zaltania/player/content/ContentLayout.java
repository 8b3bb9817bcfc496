/*
 * Parses a layout XML file into immutable records: the layout holds regions sorted by layer, each
 * region holds media widgets, and each widget holds options, audio tracks and actions. read checks
 * the root and dimensions, then builds each region through region, which in turn builds each
 * widget through widget. Actions at all three levels come from ContentAction.direct.
 */
package br.com.zaltania.player.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

record ContentLayout(
        int width, int height, String backgroundColor, String backgroundFile, boolean statistics,
        List<Region> regions, List<ContentAction> actions) {

    static ContentLayout read(File file) throws IOException {
        Element root = ContentXml.read(file);
        if (!ContentXml.elementName(root).equals("layout")) {
            throw new IOException("Arquivo sem elemento layout");
        }
        // 1920 and 1080 are passed as fallbacks; whatever ContentXml.integer returns must lie in 1
        // to 16384 on both axes.
        int width = ContentXml.integer(root.getAttribute("width"), 1920);
        int height = ContentXml.integer(root.getAttribute("height"), 1080);
        if (width <= 0 || height <= 0 || width > 16_384 || height > 16_384) {
            throw new IOException("Dimensões do layout inválidas");
        }
        List<Region> regions = new ArrayList<>();
        for (Element child : ContentXml.children(root)) {
            if (ContentXml.elementName(child).equals("region")) {
                // The check runs before adding, so the 129th region throws while 128 are accepted.
                if (regions.size() >= 128) {
                    throw new IOException("Layout excede o limite de regiões");
                }
                regions.add(region(child, width, height));
            }
        }
        // List.sort is stable, so regions that share a layer keep their document order.
        regions.sort(Comparator.comparingInt(Region::layer));
        // Statistics stay on unless enableStat is exactly "0"; a missing attribute gives "" and so
        // enables them.
        return new ContentLayout(
            width, height, root.getAttribute("bgcolor"), root.getAttribute("background"),
            !root.getAttribute("enableStat").equals("0"), Collections.unmodifiableList(regions),
            ContentAction.direct(root));
    }

    private static Region region(Element element, int layoutWidth, int layoutHeight) throws IOException {
        List<Widget> widgets = new ArrayList<>();
        // The zindex attribute sets the starting layer; each zindex entry under options then
        // overrides it, with the current layer as fallback, so the last one wins.
        int layer = ContentXml.integer(element.getAttribute("zindex"), 0);
        for (Element child : ContentXml.children(element)) {
            String name = ContentXml.elementName(child);
            if (name.equals("media")) {
                // The same check-before-add limit allows at most 1,024 media widgets per region.
                if (widgets.size() >= 1_024) {
                    throw new IOException("Região excede o limite de widgets");
                }
                widgets.add(widget(child));
            }
            if (name.equals("options")) {
                for (Element option : ContentXml.children(child)) {
                    if (ContentXml.elementName(option).equals("zindex")) {
                        layer = ContentXml.integer(option.getTextContent(), layer);
                    }
                }
            }
        }
        // Missing sizes fall back to the layout's size, and any non-positive result becomes 10.
        double width = ContentXml.number(element.getAttribute("width"), layoutWidth);
        double height = ContentXml.number(element.getAttribute("height"), layoutHeight);
        return new Region(
            element.getAttribute("id"), ContentXml.number(element.getAttribute("left"), 0),
            ContentXml.number(element.getAttribute("top"), 0), width > 0 ? width : 10,
            height > 0 ? height : 10, layer, Collections.unmodifiableList(widgets),
            ContentAction.direct(element));
    }

    private static Widget widget(Element element) {
        Map<String, String> values = new LinkedHashMap<>();
        List<Track> tracks = new ArrayList<>();
        for (Element child : ContentXml.children(element)) {
            switch (ContentXml.elementName(child)) {
                // Entries under options and raw share one map keyed by element name, so a later
                // duplicate overwrites the value but keeps the key's first position.
                case "options", "raw" -> {
                    for (Element option : ContentXml.children(child)) {
                        values.put(ContentXml.elementName(option), option.getTextContent());
                    }
                }
                case "audio" -> {
                    for (Element media : ContentXml.children(child)) {
                        // Children with blank text are skipped; loop is true only for "1", and
                        // volume falls back to 100.
                        if (!ContentXml.blank(media.getTextContent())) {
                            tracks.add(new Track(
                                media.getTextContent().trim(), media.getAttribute("loop").equals("1"),
                                ContentXml.integer(media.getAttribute("volume"), 100)));
                        }
                    }
                }
                default -> {
                }
            }
        }
        // The fileId or fileid attribute is preferred; when it is blank, a fileId option is used
        // if present, even a blank one, else fileid, else an empty string.
        String fileId = ContentXml.attribute(element, "fileId", "fileid");
        if (ContentXml.blank(fileId)) {
            fileId = values.getOrDefault("fileId", values.getOrDefault("fileid", ""));
        }
        // Type and render are trimmed and lowercased with the root locale; from and to pass their
        // two fallbacks in opposite order.
        return new Widget(
            element.getAttribute("id"), element.getAttribute("type").trim().toLowerCase(Locale.ROOT),
            element.getAttribute("render").trim().toLowerCase(Locale.ROOT), fileId.trim(),
            ContentXml.seconds(element.getAttribute("duration")),
            ContentXml.time(ContentXml.attribute(element, "fromDt", "fromdt"), Long.MIN_VALUE, Long.MAX_VALUE),
            ContentXml.time(ContentXml.attribute(element, "toDt", "todt"), Long.MAX_VALUE, Long.MIN_VALUE),
            !element.getAttribute("enableStat").equals("0"), Collections.unmodifiableMap(values),
            Collections.unmodifiableList(tracks), ContentAction.direct(element));
    }

    record Region(
            String id, double left, double top, double width, double height, int layer,
            List<Widget> widgets, List<ContentAction> actions) {
    }

    record Widget(
            String id, String type, String render, String fileId, long durationMillis, long from,
            long to, boolean statistics, Map<String, String> options, List<Track> tracks,
            List<ContentAction> actions) {

        /**
         * Absent options read as an empty string.
         */
        String option(String name) {
            return options.getOrDefault(name, "");
        }

        /**
         * The window is half-open: with from 1000 and to 2000, now 1000 and 1999 are active but
         * 2000 is not.
         */
        boolean active(long now) {
            return now >= from && now < to;
        }
    }

    record Track(String uri, boolean loop, int volume) {
    }
}
