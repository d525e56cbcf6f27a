/*
 * Static helpers that converters use to edit a parsed logback.xml root element in place. Adding is
 * idempotent by name: a logger or appender whose name attribute already matches is left alone,
 * while a conversion rule with the same conversionWord is removed and re-added near the top. New
 * elements are parsed from XML snippets and inserted right after the last existing sibling of the
 * same kind, optionally preceded by a comment. The appender-based modify operations find an
 * appender by name, and change nothing when it or the targeted child is absent.
 */
package org.jalrenor.access.server.home.migration;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jdom2.Comment;
import org.jdom2.Element;
import org.jalrenor.common.XmlUtils;

public final class LogbackConvertorUtils {

    private static final String LOGGER_TYPE = "logger";
    private static final String APPENDER_TYPE = "appender";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String PATTERN_TYPE = "pattern";
    private static final String ENCODER_TYPE = "encoder";
    private static final String LAYOUT_TYPE = "layout";
    private static final String FORMATTED_TRACE_ID_PLACEHOLDER = "%formattedCustomUberTraceId";
    private static final String FORMATTED_TENANT_ID_PLACEHOLDER = "%formattedTenantId";
    private static final String CONVERSION_RULE_TYPE = "conversionRule";
    private static final String CONVERSION_ATTRIBUTE_NAME = "conversionWord";

    private LogbackConvertorUtils() {
    }

    public static void addLogger(Element root, String loggerName, String content) {
        List<Element> loggers = root.getChildren(LOGGER_TYPE);
        // The check is by name attribute, so running a converter twice adds the logger once.
        if (isExist(loggers, loggerName)) {
            return;
        }
        // Requires at least one existing logger child, since the new one is placed after the last
        // of them.
        addElementContent(root, content, "", loggers);
    }

    public static void addConversionRule(Element root, String conversionRuleName, String content) {
        List<Element> rules = root.getChildren(CONVERSION_RULE_TYPE);
        if (isConversionRuleExist(rules, conversionRuleName)) {
            // removeConversionRule skips the root's first child element, so a match only there
            // reports false and the method returns without adding a second copy.
            if (!removeConversionRule(root, conversionRuleName)) {
                return;
            }
        }
        // Re-added at the top so the rule precedes the elements that follow it.
        addFirstElementContent(root, content);
    }

    public static void addLoggerWithComment(Element root, String loggerName, String content, String comment) {
        List<Element> loggers = root.getChildren(LOGGER_TYPE);
        if (isExist(loggers, loggerName)) {
            return;
        }
        addElementContent(root, content, comment, loggers);
    }

    public static void addAppender(Element root, String appenderName, String content) {
        List<Element> appenders = root.getChildren(APPENDER_TYPE);
        if (isExist(appenders, appenderName)) {
            return;
        }
        addElementContent(root, content, "", appenders);
    }

    public static void modifyField(Element root, String appenderName, String fieldName, String fieldValue) {
        Optional<Element> element = getAppenderElement(root, appenderName);
        if (element.isPresent()) {
            Element fieldElement = element.get().getChild(fieldName);
            // A missing field child means nothing is changed, as does a missing appender.
            if (fieldElement == null) {
                return;
            }
            fieldElement.setText(fieldValue);
        }
    }

    public static void modifyAppenderAttribute(Element root, String appenderName, String attributeName, String attributeValue) {
        Optional<Element> appender = getAppenderElement(root, appenderName);
        // Sets or overwrites the attribute on the appender element itself, not on a child.
        appender.ifPresent(element -> modifyAttribute(element, attributeName, attributeValue));
    }

    public static void modifyAppenderAttributeByPath(Element root, String appenderName, List<String> attributePath, String attributeValue) {
        // For example, the path ["rollingPolicy", "maxHistory"] walks appender, then
        // rollingPolicy, then maxHistory and sets that text; a missing step gives null, which map
        // turns into empty, so nothing is set.
        getAppenderElement(root, appenderName)
                .map(element -> getElementByPath(element, attributePath))
                .ifPresent(targetElement -> targetElement.setText(attributeValue));
    }

    private static Element getElementByPath(Element startElement, List<String> path) {
        Element currentElement = startElement;
        for (String elementName : path) {
            // Stops at the first missing child; a null produced by the last step is returned as it
            // is.
            if (currentElement == null) {
                return null;
            }
            currentElement = currentElement.getChild(elementName);
        }
        return currentElement;
    }

    public static void modifyAttribute(Element element, String attributeName, String attributeValue) {
        element.setAttribute(attributeName, attributeValue);
    }

    public static void modifyTraceIdPattern(Element root, String appenderName) {
        Optional<Element> appenderElement = getAppenderElement(root, appenderName);
        Optional<Element> pattern = getPatternElement(appenderElement);
        if (pattern.isEmpty()) {
            return;
        }
        replaceTraceIdPattern(pattern.get());
    }

    public static void addTenantIdPattern(Element root, String appenderName) {
        Optional<Element> appenderElement = getAppenderElement(root, appenderName);
        Optional<Element> pattern = getPatternElement(appenderElement);
        if (pattern.isEmpty()) {
            return;
        }
        Element pattenElement = pattern.get();
        String logPattern = pattenElement.getText();
        // Only the first "%d" is prefixed, e.g. "%d{ISO8601} %msg" becomes
        // "%formattedTenantId%d{ISO8601} %msg"; a pattern without "%d" stays unchanged.
        logPattern = logPattern.replaceFirst("%d", FORMATTED_TENANT_ID_PLACEHOLDER + "%d");
        pattenElement.setText(logPattern);
    }

    private static Optional<Element> getPatternElement(Optional<Element> appenderElement) {
        if (appenderElement.isEmpty()) {
            return Optional.empty();
        }
        // Tries encoder/layout/pattern first, then encoder/pattern; a missing level yields empty.
        Optional<Element> encoder = getElementByName(appenderElement.get(), ENCODER_TYPE);
        if (encoder.isEmpty()) {
            return Optional.empty();
        }
        Optional<Element> layout = getElementByName(encoder.get(), LAYOUT_TYPE);
        if (layout.isEmpty()) {
            return getElementByName(encoder.get(), PATTERN_TYPE);
        }
        return getElementByName(layout.get(), PATTERN_TYPE);
    }

    private static Optional<Element> getElementByName(Element parent, String childName) {
        return Optional.ofNullable(parent.getChild(childName));
    }

    @Nonnull
    public static Optional<Element> getAppenderElement(Element root, String appenderName) {
        List<Element> appenders = root.getChildren(APPENDER_TYPE);
        return appenders.stream()
                .filter(appender -> appenderName.equals(appender.getAttributeValue(ATTRIBUTE_NAME)))
                .findFirst();
    }

    private static void replaceTraceIdPattern(Element patternElement) {
        String pattern = patternElement.getText();
        // "%X{uber-trace-id}" is not a substring of the padded form, so replacement order does not
        // matter; "[%-16X{uber-trace-id}]" becomes "[%formattedCustomUberTraceId]".
        Set<String> patternsToReplace = Set.of("%X{uber-trace-id}", "%-16X{uber-trace-id}");
        for (String patternToReplace : patternsToReplace) {
            pattern = pattern.replace(patternToReplace, FORMATTED_TRACE_ID_PLACEHOLDER);
        }
        patternElement.setText(pattern);
    }

    private static void addElementContent(Element root, String content, String comment, List<Element> elements) {
        // Detached so the parsed element has no parent and can be attached to root.
        Element element = XmlUtils.parse(content).getRootElement().detach();

        int index = 1;
        if (!comment.isBlank()) {
            // Indices are content indices, which count text and comment nodes; if the last sibling
            // sits at 7, the comment goes to 8 and the element to 7 + 2 = 9.
            root.addContent(root.indexOf(elements.get(elements.size() - 1)) + index++, new Comment(comment));
        }

        root.addContent(root.indexOf(elements.get(elements.size() - 1)) + index, element);
    }

    public static void addFirstElementContent(Element root, String content) {
        Element element = XmlUtils.parse(content).getRootElement().detach();
        // Content index 1 places the element after the root's first content node.
        root.addContent(1, element);
    }

    private static boolean isExist(List<Element> elements, String elementName) {
        return isElementExistByAttribute(elements, elementName, ATTRIBUTE_NAME);
    }

    private static boolean isConversionRuleExist(List<Element> elements, String elementName) {
        return isElementExistByAttribute(elements, elementName, CONVERSION_ATTRIBUTE_NAME);
    }

    private static boolean isElementExistByAttribute(List<Element> elements, String elementName, String attributeName) {
        // Elements lacking the attribute never match, since the lookup returns null for them.
        return elements.stream().anyMatch(element -> elementName.equals(element.getAttributeValue(attributeName)));
    }

    /**
     * Removes the conversion rules with this conversionWord if found.
     *
     * @param root - logback.xml document
     * @param conversionRuleName - conversionWord of the rule to remove
     * @return true if conversion rule was found and removed
     */
    private static boolean removeConversionRule(Element root, String conversionRuleName) {
        // skip(1) leaves the root's first child element out of this check.
        boolean foundConversionRule = root.getChildren().stream()
                .skip(1)
                .anyMatch(child -> CONVERSION_RULE_TYPE.equals(child.getName())
                        && conversionRuleName.equals(child.getAttributeValue(CONVERSION_ATTRIBUTE_NAME)));
        if (foundConversionRule) {
            // Removes every conversion rule with this word from root, including one in first
            // position.
            root.getChildren(CONVERSION_RULE_TYPE)
                    .removeIf(child -> conversionRuleName.equals(child.getAttributeValue(CONVERSION_ATTRIBUTE_NAME)));
        }
        return foundConversionRule;
    }
}
