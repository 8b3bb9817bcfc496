/*
 * Holds one condition read from an XML element and tests a supplied string value against it by
 * string equality, substring search or integer comparison. read builds it from the element's
 * metric and condition attributes and its text, and matches evaluates it, handing the four ordered
 * operators to ordered.
 */
package br.com.zaltania.player.content;

import org.w3c.dom.Element;

record ScheduleCriterion(String metric, String operator, String expected) {

    static ScheduleCriterion read(Element item) {
        return new ScheduleCriterion(
            item.getAttribute("metric"),
            item.getAttribute("condition"),
            item.getTextContent());
    }

    boolean matches(String actual) {
        // A criterion without a metric, or an absent value, never matches, whatever the operator.
        if (ContentXml.blank(metric) || actual == null) {
            return false;
        }
        switch (operator) {
            case "set":
                return true;
            case "eq":
                return expected.equals(actual);
            case "neq":
                return !expected.equals(actual);
            case "contains":
                return actual.contains(expected);
            case "ncontains":
                return !actual.contains(expected);
            case "lt", "lte", "gt", "gte":
                return ordered(actual);
            default:
                return false;
        }
    }

    // Numeric comparison; any operator other than lt, lte and gt is treated as gte.
    private boolean ordered(String actual) {
        try {
            // Both sides are parsed as integers, so actual "9" against expected "10" gives lt
            // true, although as strings "9" sorts after "10". Text that is not an integer on
            // either side lands in the catch and fails the test.
            int comparison = Integer.compare(Integer.parseInt(actual), Integer.parseInt(expected));
            return switch (operator) {
                case "lt" -> comparison < 0;
                case "lte" -> comparison <= 0;
                case "gt" -> comparison > 0;
                default -> comparison >= 0;
            };
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
