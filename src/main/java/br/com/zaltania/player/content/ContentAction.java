/*
 * Builds immutable action records from DOM elements, copying each attribute as a string; under the
 * DOM getAttribute contract, absent attributes arrive as empty strings.
 */
package br.com.zaltania.player.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

record ContentAction(
        String action, String trigger, String code, String source, String sourceId,
        String target, String targetId, String widgetId, String layoutCode) {

    /**
     * Reads only immediate action children, not nested ones, and takes the trigger from
     * triggerType; the returned list cannot be modified.
     */
    static List<ContentAction> direct(Element parent) {
        List<ContentAction> actions = new ArrayList<>();
        for (Element child : ContentXml.children(parent)) {
            if (ContentXml.elementName(child).equals("action")) {
                actions.add(read(child, child.getAttribute("triggerType")));
            }
        }
        return Collections.unmodifiableList(actions);
    }

    /**
     * Scheduled actions carry no triggerType, so the trigger is fixed to "webhook".
     */
    static ContentAction scheduled(Element element) {
        return read(element, "webhook");
    }

    private static ContentAction read(Element element, String trigger) {
        return new ContentAction(
            element.getAttribute("actionType"), trigger, element.getAttribute("triggerCode"),
            element.getAttribute("source"), element.getAttribute("sourceId"),
            element.getAttribute("target"), element.getAttribute("targetId"),
            element.getAttribute("widgetId"), element.getAttribute("layoutCode"));
    }
}
