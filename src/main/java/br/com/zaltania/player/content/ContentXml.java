package br.com.zaltania.player.content;

import br.com.zaltania.player.xmds.WireXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the CMS documents of the content cache (schedule, .xlf layouts) with the CMS client's
 * parser, which refuses DOCTYPE and external entities, and the values they carry.
 */
final class ContentXml {
    private ContentXml() {
    }

    static Element read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] block = new byte[16 * 1024];
            for (int read; (read = input.read(block)) != -1; ) content.write(block, 0, read);
            return read(new String(content.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    static Element read(String xml) throws IOException {
        if (xml == null) throw new IOException("Documento XML ausente");
        return WireXml.parse(xml);
    }

    static String elementName(Element element) {
        return WireXml.name(element);
    }

    static List<Element> children(Element parent) {
        return WireXml.children(parent);
    }

    /**
     * The value of the first of the two names that is present, "" when neither is.
     */
    static String attribute(Element element, String name, String alternative) {
        String value = WireXml.attribute(element, name);
        return value.isEmpty() && !element.hasAttribute(name) ? WireXml.attribute(element, alternative) : value;
    }

    static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    static int integer(String value, int fallback) {
        try {
            return blank(value) ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    static double number(String value, double fallback) {
        try {
            double parsed = blank(value) ? fallback : Double.parseDouble(value.trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * A duration in seconds, as the CMS writes it, in milliseconds; 0 when missing or invalid.
     */
    static long seconds(String value) {
        return Math.round(Math.max(0.0, Math.min(number(value, 0.0), 31_536_000.0)) * 1_000.0);
    }

    /**
     * A CMS date-time ("2024-05-01 08:00:00" in the display's zone, or ISO with an offset) as epoch
     * milliseconds: missing when the value is blank, invalid when it cannot be read.
     */
    static long time(String value, long missing, long invalid) {
        if (blank(value)) return missing;
        String text = value.trim().replace(' ', 'T');
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException notOffset) {
            try {
                return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException unreadable) {
                return invalid;
            }
        }
    }

    /**
     * The canonical file that the relative name points to under root; IOException when the name is
     * absolute or escapes root (for example through "..").
     */
    static File contained(File root, String relative) throws IOException {
        if (blank(relative) || relative.indexOf('\0') >= 0 || relative.startsWith("/")
                || relative.startsWith("\\") || new File(relative).isAbsolute()) {
            throw new IOException("Caminho fora da área de conteúdo");
        }
        File base = root.getCanonicalFile();
        File candidate = new File(base, relative).getCanonicalFile();
        if (!candidate.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Caminho fora da área de conteúdo");
        }
        return candidate;
    }
}
