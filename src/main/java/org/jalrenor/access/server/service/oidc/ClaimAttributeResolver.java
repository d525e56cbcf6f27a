package org.jalrenor.access.server.service.oidc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides methods to resolve claims. Supported patterns are:
 * {@code attrName} (attribute resolution) and {@code attrName|pattern|replacement} (pattern processing).
 * The attrName can be given as a placeholder like {@code {{attribute}}}, and the pattern can contain a
 * {@code {{name}}} placeholder. Only word characters are allowed in the placeholders.
 * <p>
 * Without regex support, the replacement must contain {@code $0} or {@code $1}. With {@code $1} the static prefix
 * and/or suffix of the pattern is removed from the attribute value. With regex support, the processing is
 * delegated to {@link ComplexPatternResolver}.
 */
@Slf4j
public class ClaimAttributeResolver {

    /**
     * Matches "{{name}}" with optional spaces inside the braces and an optional surrounding pair
     * of parentheses, so "({{ sub }})" yields name "sub", and splitting on it drops the
     * parentheses too.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\(?\\{\\{\\s*(?<name>\\w+)\\s*}}\\)?");
    private static final int BEGIN = 0;
    private static final int END = 1;
    private static final int BOTH = 2;
    private static final int NONE = 3;
    /**
     * A single resolved value longer than this makes the whole resolution return empty.
     */
    private static final int MAX_INPUT_LENGTH = 2048;
    /**
     * This must be set through initialize before any call with regexEnabled true.
     */
    private static ComplexPatternResolver complexPatternResolver;

    private ClaimAttributeResolver() {
        // Prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void initialize(ComplexPatternResolver resolver) {
        ClaimAttributeResolver.complexPatternResolver = resolver;
    }

    /**
     * Resolve only claim group pattern. This is used for single value attributes.
     * If not exactly one claim value is resolved, the method returns an empty string.
     *
     * @param patternClaim please see the class examples
     * @param tokenClaims  all token claims
     * @param regexEnabled is regex enabled
     * @return resolved single claim
     */
    public static String resolveClaim(String patternClaim, Map<String, Object> tokenClaims, boolean regexEnabled) {
        // A multi-valued claim such as "a,b" resolves to two values and therefore gives an empty
        // string here.
        List<String> resolvedClaims = resolveClaims(patternClaim, tokenClaims, regexEnabled);
        if (resolvedClaims.size() != 1) {
            log.warn("Claim pattern: {} is invalid. It should resolve to a single claim", patternClaim);
            return StringUtils.EMPTY;
        }
        return resolvedClaims.get(0);
    }

    /**
     * Resolve claims pattern method can only handle one group pattern match at a time or resolve claim value directly.
     *
     * @param patternClaim please see the class examples
     * @param tokenClaims  all token claims
     * @return resolved claims
     */
    public static List<String> resolveClaims(String patternClaim, Map<String, Object> tokenClaims, boolean regexEnabled) {
        if (StringUtils.isBlank(patternClaim)) {
            return Collections.emptyList();
        }
        // Trailing empty pieces are dropped, so "email|" acts like "email" with no pattern; the
        // non-regex path ignores pieces after the second.
        String[] parts = patternClaim.split("\\|");

        // Handle the basic case - resolve the attribute from claims if parts length == 1, i.e., there is no
        // regex complex pattern. In this case, the attribute name is the first piece of the pattern.
        String attributeSource = parts.length == 0 ? patternClaim : parts[0];
        // With a pattern, the first piece both names the attribute and serves as the match
        // pattern: "corp-{{sub}}|$1" reads claim "sub" and expects the prefix "corp-".
        List<String> attributeToResolve = resolveAttributeFromClaims(attributeSource, tokenClaims);
        log.debug("Resolving attribute from claim: {} attribute to resolve {}", patternClaim, attributeToResolve);

        for (String attribute : attributeToResolve) {
            if (attribute != null && attribute.length() > MAX_INPUT_LENGTH) {
                log.warn("Claim input exceeds maximum allowed length of {} characters: {}", MAX_INPUT_LENGTH, attribute.length());
                return Collections.emptyList();
            }
        }

        if (parts.length < 2) {
            return attributeToResolve;
        }
        // If the attribute to resolve is empty, we can't do anything with it, return nothing
        if (attributeToResolve.isEmpty()) {
            return Collections.emptyList();
        }

        if (regexEnabled) {
            return complexPatternResolver.processComplexPattern(attributeToResolve, parts);
        } else {
            List<String> processedClaims = new ArrayList<>();
            // All or nothing: if any single value fails to match, no values are returned.
            for (String attribute : attributeToResolve) {
                String processedAttributes = processPattern(attribute, parts);
                if (!processedAttributes.isEmpty()) {
                    processedClaims.add(processedAttributes);
                } else {
                    return Collections.emptyList();
                }
            }
            return processedClaims;
        }
    }

    private static List<String> resolveAttributeFromClaims(String attributePatternClaim, Map<String, Object> tokenClaims) {
        Matcher matchPlace = PLACEHOLDER_PATTERN.matcher(attributePatternClaim);
        if (matchPlace.find()) {
            String placeholder = matchPlace.group("name");
            // A missing claim becomes a single empty string, which is returned as is when there is
            // no pattern.
            return getObjectAsListOrString(tokenClaims.getOrDefault(placeholder, StringUtils.EMPTY));
        }
        return getObjectAsListOrString(tokenClaims.getOrDefault(attributePatternClaim, StringUtils.EMPTY));
    }

    private static String processPattern(String attributeToResolve, String[] parts) {
        String pattern = parts[0].trim();
        String replacement = parts[1].trim();
        // The replacement must contain a group pattern $0 or $1
        if (!replacement.contains("$0") && !replacement.contains("$1")) {
            log.warn("Replacement pattern: {} is invalid. It should contain $0 or $1", replacement);
            return StringUtils.EMPTY;
        }

        // Split by placeholder pattern to find static string to compare with
        String[] splitToMatch = Arrays.stream(pattern.split(PLACEHOLDER_PATTERN.pattern())).filter(s -> !s.isEmpty()).toArray(String[]::new);
        int location;
        if (splitToMatch.length == 1) {
            // This means that only one static part exists.
            // This can be either at the beginning or at the end of the pattern
            location = pattern.startsWith(splitToMatch[0]) ? BEGIN : END;
        } else if (splitToMatch.length == 2) {
            location = BOTH;
        } else {
            // No static text, or more than two static parts, skips the prefix and suffix checks
            // entirely.
            location = NONE;
        }
        log.debug("Processing pattern: {} replacement: {} splitToMatch: {} location: {}", pattern, replacement, splitToMatch, location);
        return processReplacement(attributeToResolve, replacement, splitToMatch, location);
    }

    private static String processReplacement(String attributeToResolve, String replacement, String[] toMatch, int location) {
        if (attributeToResolve == null) {
            return StringUtils.EMPTY;
        }
        int attributeLength = attributeToResolve.length();
        // With $1 the static text is stripped; with $0 it must still match but is kept in the
        // value.
        boolean shouldReplace = replacement.contains("$1");
        switch (location) {
            case BEGIN -> attributeToResolve = removePrefixIfRequired(attributeToResolve, toMatch[0], shouldReplace);
            case END -> attributeToResolve = removeSuffixIfRequired(attributeToResolve, toMatch[0], shouldReplace);
            case BOTH -> attributeToResolve = removePrefixAndSuffixIfRequired(attributeToResolve, toMatch, shouldReplace);
            case NONE -> {
                // Do nothing
            }
        }
        // Verify the processed claim
        if (!StringUtils.isBlank(attributeToResolve) &&
                (!shouldReplace || toMatch.length <= 0 || toMatch[0] == null || StringUtils.isBlank(toMatch[0])
                        || attributeToResolve.length() + toMatch[0].length() <= attributeLength)) {
            // This is reached only for a non-blank value that, under $1, shrank by at least the
            // first static part: "corp-alice" (10) becomes "alice" (5), and 5 + 5 <= 10. Both $0
            // and $1 receive the processed value.
            return replacement.trim().replace("$0", attributeToResolve).replace("$1", attributeToResolve).trim();
        } else {
            log.warn("Attribute pattern claim: {} is invalid. attribute: {} is not resolved correctly", replacement, attributeToResolve);
            return StringUtils.EMPTY;
        }
    }

    private static String removePrefixIfRequired(String attributeToResolve, String toMatch, boolean shouldReplace) {
        if (attributeToResolve.startsWith(toMatch)) {
            if (shouldReplace) {
                attributeToResolve = attributeToResolve.substring(toMatch.length());
                log.debug("Attribute after removing prefix: {}", attributeToResolve);
            }
            return attributeToResolve;
        } else {
            // A value lacking the prefix becomes empty, which processReplacement then rejects.
            log.warn("Attribute '{}' does not start with pattern '{}'", attributeToResolve, toMatch);
            return StringUtils.EMPTY;
        }
    }

    private static String removeSuffixIfRequired(String attributeToResolve, String toMatch, boolean shouldReplace) {
        if (attributeToResolve.endsWith(toMatch)) {
            if (shouldReplace) {
                int endIndex = attributeToResolve.length() - toMatch.length();
                attributeToResolve = attributeToResolve.substring(0, endIndex);
                log.debug("Attribute after removing suffix: {}", attributeToResolve);
            }
            return attributeToResolve;
        } else {
            log.warn("Attribute '{}' does not end with pattern '{}'", attributeToResolve, toMatch);
            return StringUtils.EMPTY;
        }
    }

    private static String removePrefixAndSuffixIfRequired(String attributeToResolve, String[] toMatch, boolean shouldReplace) {
        // Check if the attributeToResolve starts with the given prefix.
        attributeToResolve = removePrefixIfRequired(attributeToResolve, toMatch[0], shouldReplace);
        // Check if the attributeToResolve ends with the given suffix.
        if (StringUtils.isBlank(attributeToResolve)) {
            return StringUtils.EMPTY;
        }
        return removeSuffixIfRequired(attributeToResolve, toMatch[1], shouldReplace);
    }

    private static List<String> getObjectAsListOrString(Object value) {
        return switch (value) {
            // The string is split on commas without trimming, so "a, b" gives "a" and " b".
            case String str -> str.contains(",") ? Arrays.asList(str.split(",")) : Collections.singletonList(str);
            // Lists give their elements as strings; other types, such as numbers or booleans, give no
            // values.
            case List<?> list -> list.stream().map(o -> o == null ? null : o.toString()).toList();
            default -> Collections.emptyList();
        };
    }
}
