/*
 * Parses CMS XML replies into a DOM and offers lenient readers and an escaper for outgoing text.
 * parse first scans the prologue and refuses declarations such as DOCTYPE. It then runs a
 * namespace-aware parser that refuses external references and turns any parse failure into an
 * IOException. The name, children, child and attribute methods read the resulting elements by
 * local name.
 */
package br.com.zaltania.player.xmds;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class WireXml {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private WireXml() {
    }

    /**
     * Returns the root element. Bad XML, a refused declaration, or an unclosed comment or
     * processing instruction all surface as IOException.
     */
    public static Element parse(final String xml) throws IOException {
        rejectDocumentType(xml);
        try {
            final var factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final var builder = factory.newDocumentBuilder();
            // Any external entity the parser tries to resolve fails the parse instead of being
            // loaded.
            builder.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("Referência XML externa proibida");
            });
            // Rethrowing from error as well as fatalError makes recoverable errors stop the parse
            // instead of letting it continue.
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(final SAXParseException exception) throws SAXException {
                    throw exception;
                }

                @Override
                public void fatalError(final SAXParseException exception) throws SAXException {
                    throw exception;
                }
            });
            // A leading U+FEFF byte order mark is dropped so it is not read as content before the
            // root.
            final var normalized = xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
            return builder.parse(new InputSource(new StringReader(normalized))).getDocumentElement();
        } catch (final ParserConfigurationException | SAXException error) {
            throw new IOException("Resposta XML do CMS inválida.", error);
        }
    }

    // Skips leading comments and processing instructions; any other "<!" declaration (e.g. DOCTYPE) is refused.
    private static void rejectDocumentType(final String xml) throws IOException {
        var index = xml.startsWith("\uFEFF") ? 1 : 0;
        // For example, with "<?xml version="1.0"?> <!--c--><root/>" the loop passes the
        // declaration, the space and the comment, then stops at "<root".
        while (index < xml.length()) {
            while (index < xml.length() && Character.isWhitespace(xml.charAt(index))) index++;
            if (xml.startsWith("<!--", index)) {
                index = endOfLiteral(xml, "-->", index + 4);
            } else if (xml.startsWith("<?", index)) {
                index = endOfLiteral(xml, "?>", index + 2);
            } else if (xml.startsWith("<!", index)) {
                throw new IOException("O XML do CMS contém uma declaração proibida.");
            } else {
                // The scan stops at the first other character, normally the root's "<". An empty
                // or all-whitespace string also just returns and leaves the error to the parser.
                return;
            }
        }
    }

    /**
     * Returns the index just past the terminator. For example, "-->" searched from 4 in "<!--a-->"
     * is found at 5, so 8 is returned.
     */
    private static int endOfLiteral(final String xml, final String terminator, final int start) throws IOException {
        final var end = xml.indexOf(terminator, start);
        if (end < 0) throw new IOException("Resposta XML do CMS inválida.");
        return end + terminator.length();
    }

    public static String name(final Element element) {
        // Uses the local name when namespace-aware parsing set one, otherwise the full tag name.
        return element.getLocalName() == null ? element.getTagName() : element.getLocalName();
    }

    public static List<Element> children(final Element parent) {
        final var children = new ArrayList<Element>();
        for (var node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) children.add(element);
        }
        return children;
    }

    /**
     * Matches ignoring case and returns null when nothing matches. For example, "body" finds an
     * element whose tag is "soap:Body".
     */
    static Element child(final Element parent, final String localName) {
        for (final var child : children(parent))
            if (name(child).equalsIgnoreCase(localName)) return child;
        return null;
    }

    /**
     * Tries the exact name first, then any attribute without a namespace whose name matches
     * ignoring case. It returns an empty string, never null, when nothing matches.
     */
    public static String attribute(final Element element, final String localName) {
        if (element.hasAttribute(localName)) return element.getAttribute(localName);
        final var attributes = element.getAttributes();
        for (var index = 0; index < attributes.getLength(); index++) {
            final var attribute = attributes.item(index);
            if (attribute.getNamespaceURI() == null && localName.equalsIgnoreCase(attribute.getNodeName()))
                return attribute.getNodeValue();
        }
        return "";
    }

    /**
     * Makes text safe for element content and quoted attribute values; "a<b" becomes "a&lt;b".
     */
    static String escape(final String value) {
        final var escaped = new StringBuilder(value.length());
        for (var index = 0; index < value.length(); ) {
            final var codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            switch (codePoint) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&apos;");
                // A carriage return is written as a character reference because parsers turn a
                // literal CR into LF.
                case '\r' -> escaped.append("&#13;");
                case '\t', '\n' -> escaped.appendCodePoint(codePoint);
                default -> {
                    // Only the XML 1.0 character ranges pass. Other control characters, unpaired
                    // surrogates, U+FFFE and U+FFFF throw; for example, U+0001 is refused.
                    if ((codePoint >= 0x20 && codePoint <= 0xD7FF)
                            || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                            || (codePoint >= 0x10000 && codePoint <= 0x10FFFF))
                        escaped.appendCodePoint(codePoint);
                    else throw new IllegalArgumentException("Campo contém um caractere XML inválido.");
                }
            }
        }
        return escaped.toString();
    }
}
