package org.jalrenor.access.server.service.oidc;

import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator for Identity Mapping patterns and values.
 * <p>
 * This class validates patterns used in identity mappings by detecting pre-processing operations,
 * complex patterns, and malformed patterns. It uses Re2j for regex validation and includes
 * ReDoS (Regular Expression Denial of Service) protection.
 * </p>
 */
@Slf4j
public final class IdentityMappingPatternValidator {

    /**
     * Holds only static helpers; reflective instantiation is rejected too.
     */
    private IdentityMappingPatternValidator() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    // Operation patterns for pre-processing
    private static final String OP_REPLACE_ALL = "op:replaceAll(";
    /**
     * The op markers are found with contains(), so they count anywhere in a pattern or part.
     */
    private static final String OP_REPLACE_FIRST = "op:replaceFirst(";
    private static final String OP_REPLACE_LAST = "op:replaceLast(";

    // Operation Patterns
    private static final String[] OP_REPLACE_PATTERNS = {
            OP_REPLACE_ALL, OP_REPLACE_FIRST, OP_REPLACE_LAST
    };

    // Regex special characters
    private static final char QUANTIFIER_PLUS = '+';
    private static final char QUANTIFIER_STAR = '*';
    private static final char QUANTIFIER_QUESTION = '?';
    private static final char ANCHOR_START = '^';
    private static final char ANCHOR_END = '$';
    private static final char GROUP_OPEN = '(';
    private static final char GROUP_CLOSE = ')';
    private static final char ALTERNATION = '|';
    private static final char ESCAPE = '\\';

    /**
     * Size of the per-depth flag array. Groups nested 100 or more levels deep still change the
     * depth but get no quantifier flag.
     */
    private static final int MAX_DEPTH_TRACKING = 100;
    private static final int MAX_SAFE_NESTING_DEPTH = 3; // Nested groups depth (more than 3 levels is suspicious)
    /**
     * Applies to every non-blank pattern, simple or complex: 2049 characters fail.
     */
    private static final int MAX_PATTERN_LENGTH = 2048; // Maximum pattern length to prevent DoS

    /**
     * Validates an Identity Mapping pattern and determines if it is complex.
     * <p>
     * This method validates that:
     * 1. Pattern does not exceed the maximum allowed length
     * 2. For complex patterns, each regex sub-pattern is accepted by Re2j
     * 3. For complex patterns, sub-patterns do not contain potentially dangerous ReDoS patterns
     *
     * @param pattern The Identity Mapping pattern to validate (can be null).
     * @return An {@code IdentityMappingPatternValidationResult} indicating validation success/failure and pattern complexity.
     */
    public static IdentityMappingPatternValidationResult validateAndDetectComplexPattern(String pattern) {
        // Null or blank patterns pass as simple, before the length check.
        if (StringUtils.isBlank(pattern)) {
            return IdentityMappingPatternValidationResult.success(false);
        }

        // Check maximum pattern length to prevent DoS attacks
        if (pattern.length() > MAX_PATTERN_LENGTH) {
            return IdentityMappingPatternValidationResult.failure(
                    "Pattern exceeds maximum allowed length of " + MAX_PATTERN_LENGTH + " characters");
        }

        // Only complex patterns get the ReDoS heuristics and the Re2j compile. Simple patterns
        // pass without further checks.
        boolean isComplex = isComplexPattern(pattern);

        if (isComplex) {
            return validateComplexPattern(pattern);
        }

        return IdentityMappingPatternValidationResult.success(isComplex);
    }


    /**
     * Validates complex patterns by reconstructing regex parts and validating them.
     */
    private static IdentityMappingPatternValidationResult validateComplexPattern(String pattern) {
        // split() takes a regex, so "|" is escaped to split on the literal bar. Trailing empty
        // parts are dropped: "^a|b$|" gives ["^a", "b$"].
        String[] parts = pattern.split("\\" + ALTERNATION);
        List<String> reconstructedParts = reconstructRegexParts(parts);
        return validateRegexParts(reconstructedParts);
    }

    /**
     * Reconstructs regex parts that may have been split by alternation symbols.
     */
    private static List<String> reconstructRegexParts(String[] parts) {
        // This rejoins a regex whose own "|" was split. "^(a|b)$|plain" splits into ["^(a", "b)$",
        // "plain"] and becomes ["^(a|b)$", "plain"]. Parts are trimmed, so spaces around a bar are
        // lost when rejoined.
        List<String> reconstructedParts = new ArrayList<>();
        StringBuilder currentRegex = null;

        for (String part : parts) {
            String trimmed = part.trim();

            // A part that starts a split regex opens a buffer. Every later part is appended until
            // one ends with "$".
            if (isStartOfSplitRegex(trimmed)) {
                currentRegex = new StringBuilder(trimmed);
            } else if (currentRegex != null) {
                currentRegex.append(ALTERNATION).append(trimmed);
                if (trimmed.endsWith(String.valueOf(ANCHOR_END))) {
                    reconstructedParts.add(currentRegex.toString());
                    currentRegex = null;
                }
            } else {
                reconstructedParts.add(trimmed);
            }
        }

        // An unclosed "^..." takes all remaining parts as one regex.
        if (currentRegex != null) {
            reconstructedParts.add(currentRegex.toString());
        }

        return reconstructedParts;
    }

    /**
     * Checks if a trimmed string represents the start of a split regex pattern.
     */
    private static boolean isStartOfSplitRegex(String trimmed) {
        // Parts holding "{{" or an op marker are never treated as the start of a split regex.
        return trimmed.startsWith(String.valueOf(ANCHOR_START)) &&
                !trimmed.endsWith(String.valueOf(ANCHOR_END)) &&
                !trimmed.contains("{{") &&
                !containsOpReplacePattern(trimmed);
    }

    /**
     * Validates each regex part individually.
     */
    private static IdentityMappingPatternValidationResult validateRegexParts(List<String> reconstructedParts) {
        for (String part : reconstructedParts) {
            String trimmed = part.trim();
            // Parts with op markers and parts without regex features are skipped entirely.
            if (isRegexPattern(trimmed) && !containsOpReplacePattern(trimmed)) {
                IdentityMappingPatternValidationResult result = validateSingleRegexPattern(trimmed);
                if (!result.success()) {
                    return result;
                }
            }
        }
        // This still reports complex when no part needed validation.
        return IdentityMappingPatternValidationResult.success(true);
    }

    /**
     * Validates a single regex pattern for security and Re2j compatibility.
     */
    private static IdentityMappingPatternValidationResult validateSingleRegexPattern(String trimmed) {
        // The heuristic scan runs before the Re2j compile, so its message wins when both would
        // fail.
        if (!isSafeRegexPattern(trimmed)) {
            return IdentityMappingPatternValidationResult.failure(
                    "Pattern contains potentially dangerous ReDoS patterns: " + trimmed);
        }

        if (!validateWithRe2j(trimmed)) {
            return IdentityMappingPatternValidationResult.failure(
                    "Pattern rejected by Re2j validation (unsafe or unsupported): " + trimmed);
        }

        return IdentityMappingPatternValidationResult.success(true);
    }

    /**
     * Determines if a pattern is complex (contains regex features).
     * <p>
     * A pattern is considered complex if it contains:
     * - Operation patterns (op:replaceAll(, op:replaceFirst(, op:replaceLast()
     * - Multiple parts separated by | with regex patterns
     * - Simple anchors (^ $)
     * - Character classes ([])
     * - Regex metacharacters (\)
     * - Quantifiers (* + ?) together with one of the regex features above
     * <p>
     * Note: Simple patterns without regex characters (e.g., "service-repo", "repo/folder")
     * are NOT considered complex.
     */
    private static boolean isComplexPattern(String pattern) {
        // isComplexPattern checks op markers first, then multi-part regexes, then single-part
        // regex features.
        if (pattern == null) {
            return false;
        }

        // Check for operation patterns first
        if (containsOpReplacePattern(pattern)) {
            return true;
        }

        // Check for multiple parts separated by | with regex patterns
        if (hasMultiplePartsWithRegex(pattern)) {
            return true;
        }

        // Check for simple anchors and regex special characters
        // A pattern is complex if it contains any regex-specific characters
        return isSinglePartComplex(pattern);
    }

    /**
     * Checks if a pattern has multiple parts separated by | with regex patterns.
     */
    private static boolean hasMultiplePartsWithRegex(String pattern) {
        // At least two bars are required, and the first part is never inspected. "x|y|^z$" is
        // complex here, while "^a$|b" falls through to the single-part check.
        String[] parts = pattern.split("\\" + ALTERNATION);
        if (parts.length < 3) {
            return false;
        }
        // Check expression 1 and so on to determine if a regex pattern is matching these expressions.
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            // Only consider it a regex pattern if it has actual regex syntax and is not an operation pattern
            if (!containsOpReplacePattern(part) && isRegexPattern(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a single-part pattern is complex based on regex features.
     */
    private static boolean isSinglePartComplex(String pattern) {
        // Check for simple anchors
        boolean hasAnchors = hasAnchors(pattern);
        // Check for character classes
        boolean hasCharacterClasses = pattern.contains("[") || pattern.contains("]");
        // Check for escaped characters (metacharacters)
        boolean hasEscapeSequences = pattern.contains(String.valueOf(ESCAPE));
        // Check for quantifiers
        boolean hasQuantifiers = pattern.contains("*") || pattern.contains("+") || pattern.contains("?");

        // Consider complex if it contains other regex characters (not just quantifiers)
        boolean hasOtherRegexIndicators = hasAnchors || hasCharacterClasses || hasEscapeSequences;

        // A pattern is complex if it has anchors, character classes, or escape sequences
        // If it has quantifiers along with other regex features, it's also complex
        return hasAnchors || hasCharacterClasses || hasEscapeSequences || (hasQuantifiers && hasOtherRegexIndicators);
    }

    /**
     * Checks if a pattern has anchors.
     */
    private static boolean hasAnchors(String pattern) {
        // "^" must lead or "$" must trail, unless both appear somewhere. "a^b$c" counts as
        // anchored, but "a$b" does not.
        return pattern.startsWith(String.valueOf(ANCHOR_START)) ||
               pattern.endsWith(String.valueOf(ANCHOR_END)) ||
               (pattern.contains(String.valueOf(ANCHOR_START)) && pattern.contains(String.valueOf(ANCHOR_END)));
    }

    /**
     * Checks if a part is likely a regex pattern (as opposed to a simple pattern).
     * Simple patterns like "service-repo" or "repo/folder" without regex characters are not considered regex patterns.
     */
    private static boolean isRegexPattern(String part) {
        if (part == null || part.isEmpty()) {
            return false;
        }

        // Check for anchors (^ or $)
        boolean hasAnchors = hasAnchors(part);

        // Check for character classes ([...])
        boolean hasCharacterClasses = part.contains("[") || part.contains("]");

        // Check for regex metacharacters
        boolean hasEscapeSequences = part.contains(String.valueOf(ESCAPE));
        boolean hasQuantifiers = part.contains("*") || part.contains("+") || part.contains("?");

        // Consider it a regex pattern if it contains other regex features (not just quantifiers)
        boolean hasOtherRegexIndicators = hasAnchors || hasCharacterClasses || hasEscapeSequences;

        // Quantifiers alone never make a part regex, so "repo-*" stays simple. The same rule holds
        // in isSinglePartComplex.
        return hasAnchors || hasCharacterClasses || hasEscapeSequences || (hasQuantifiers && hasOtherRegexIndicators);
    }

    /**
     * Checks if a string contains any operation pattern used for pre-processing.
     *
     */
    private static boolean containsOpReplacePattern(String str) {
        if (str == null) {
            return false;
        }
        for (String pattern : OP_REPLACE_PATTERNS) {
            if (str.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates a regex pattern using Re2j for safe regex processing.
     * <p>
     * Re2j is Google's safe regex library, a linear-time regular expression implementation, that guarantees linear-time matching
     * and avoids ReDoS attacks.
     * </p>
     *
     * @param regexExpression The regex pattern to validate.
     * @return {@code true} if the pattern is valid according to Re2j, {@code false} otherwise.
     */
    private static boolean validateWithRe2j(String regexExpression) {
        // An empty expression passes without compiling.
        if (regexExpression == null || regexExpression.isEmpty()) {
            return true;
        }

        try {
            // Duration is logged only. A slow compile still counts as valid, and 15 ms is the
            // warning threshold.
            long startTime = System.nanoTime();
            // The compile checks syntax only; the compiled Pattern is discarded.
            Pattern.compile(regexExpression);
            long durationInMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);

            // Log a warning if the validation takes an unexpectedly long time, though Re2j guarantees linear time.
            if (durationInMs >= 15L) {
                log.warn("Re2j validation for pattern: {} took {} ms, which is longer than expected.consider reviewing the pattern for complexity.", regexExpression, durationInMs);
            }

            log.debug("Re2j validation time for pattern: {} was {} ms", regexExpression, durationInMs);
            return true;
        } catch (PatternSyntaxException e) {
            // This catches invalid regex syntax.
            log.warn("Re2j validation failed for pattern: {} - {}", regexExpression, e.getMessage());
            return false;
        } catch (Exception e) {
            // A general catch-all for any other unexpected errors during the Re2j compilation process.
            log.warn("Unexpected error during Re2j validation: {}", regexExpression, e);
            // Any other compile error also rejects the pattern instead of propagating.
            return false;
        }
    }

    /**
     * Validates a regex pattern for potential ReDoS (Regular Expression Denial of Service) attacks.
     * <p>
     * This method checks for common ReDoS patterns such as:
     * <ul>
     *     <li>Nested quantifiers (e.g., "(a+)+", "(a*)*")</li>
     *     <li>Alternation with backtracking potential</li>
     *     <li>Excessive nested groups</li>
     *     <li>Exponential backtracking patterns</li>
     * </ul>
     * </p>
     *
     * @param regexExpression The regex pattern to validate.
     * @return {@code true} if the pattern is considered safe, {@code false} if potentially dangerous.
     */
    private static boolean isSafeRegexPattern(String regexExpression) {
        // The four checks are character scans, not a parse. The first one that trips decides the
        // log message.
        if (regexExpression == null || regexExpression.isEmpty()) {
            return true;
        }

        // Normalize the regex for analysis (remove whitespace and comments if needed)
        String normalized = normalizeForAnalysis(regexExpression);

        // Check for nested quantifiers (ReDoS pattern)
        if (hasNestedQuantifiers(normalized)) {
            log.warn("Detected nested quantifiers in regex pattern: {}", regexExpression);
            return false;
        }

        // Check for repeating alternation with quantifiers
        if (hasRepeatingAlternationWithQuantifier(normalized)) {
            log.warn("Detected repeating alternation with quantifier in regex pattern: {}", regexExpression);
            return false;
        }

        // Check for exponential backtracking patterns
        if (hasExponentialBacktrackingPattern(normalized)) {
            log.warn("Detected exponential backtracking pattern in regex: {}", regexExpression);
            return false;
        }

        // Check for excessive nesting depth
        if (hasExcessiveNestedGroups(normalized)) {
            log.warn("Detected excessive nested groups in regex pattern: {}", regexExpression);
            return false;
        }

        return true;
    }

    /**
     * Returns the regex pattern to analyze; currently the pattern is used unchanged.
     */
    private static String normalizeForAnalysis(String regex) {
        // For now, we'll work with the original but could normalize if needed
        // This method can be extended to remove whitespace/comments if using extended mode
        return regex;
    }

    /**
     * Checks if a character at the given index is escaped.
     */
    private static boolean isEscaped(String regex, int index) {
        // Only the previous character is consulted, so in "\\\\(" the "(" is still treated as
        // escaped and skipped.
        return index > 0 && regex.charAt(index - 1) == ESCAPE;
    }

    /**
     * Checks if a character is a quantifier.
     */
    private static boolean isQuantifier(char c) {
        return c == QUANTIFIER_PLUS || c == QUANTIFIER_STAR || c == QUANTIFIER_QUESTION;
    }

    /**
     * Detects nested quantifiers which are a common ReDoS pattern.
     * Examples: (a+)+, (a*)*, (a+)*
     */
    private static boolean hasNestedQuantifiers(String regex) {
        // Pattern to detect nested quantifiers: a group with a quantifier followed by a quantifier
        // This is a simplified check - full parsing would be more accurate but more expensive

        // Check for: (group)+ or (group)* followed by another quantifier
        if (hasSimpleNestedQuantifiers(regex)) {
            return true;
        }

        // Check for deeply nested quantifiers
        return hasDeepNestedQuantifiers(regex);
    }

    /**
     * Detects simple nested quantifiers like (a+)+ or (a*)*.
     */
    private static boolean hasSimpleNestedQuantifiers(String regex) {
        // One flag is reset on every "(". A ")" directly followed by +, * or ? is flagged if a
        // quantifier was seen since the last "(": "(a+)?" fails, while "(a)+" and "(a+)" pass.
        int parenDepth = 0;
        boolean foundQuantifierInGroup = false;

        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);

            if (isEscaped(regex, i)) {
                continue;
            }

            if (c == GROUP_OPEN) {
                parenDepth++;
                foundQuantifierInGroup = false;
            } else if (c == GROUP_CLOSE) {
                if (parenDepth > 0) {
                    // The check runs before the depth decrement. A ")" with no open group is
                    // ignored.
                    if (checkNestedQuantifierAtClose(regex, i, foundQuantifierInGroup)) {
                        return true;
                    }
                    parenDepth--;
                }
            } else if (isQuantifier(c) && parenDepth > 0) {
                foundQuantifierInGroup = true;
            }
        }
        return false;
    }

    /**
     * Checks for nested quantifier pattern when encountering a closing parenthesis.
     */
    private static boolean checkNestedQuantifierAtClose(String regex, int closeIndex, boolean hadQuantifierInGroup) {
        if (!hadQuantifierInGroup) {
            return false;
        }

        int nextIndex = closeIndex + 1;
        if (nextIndex >= regex.length()) {
            return false;
        }

        char next = regex.charAt(nextIndex);
        return isQuantifier(next);
    }

    /**
     * Detects deeply nested quantifiers (pattern with depth tracking).
     */
    private static boolean hasDeepNestedQuantifiers(String regex) {
        int depth = 0;
        // Per-level flags keep a quantifier visible after a later inner group resets the simple
        // check. "(x(a+(b))+)" passes hasSimpleNestedQuantifiers but is flagged here.
        boolean[] hasQuantifierInGroup = new boolean[MAX_DEPTH_TRACKING];

        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);

            if (isEscaped(regex, i)) {
                continue;
            }

            if (c == GROUP_OPEN) {
                depth = handleGroupOpen(depth, hasQuantifierInGroup);
            } else if (c == GROUP_CLOSE) {
                if (depth > 0 && checkDeepNestedQuantifierAtClose(regex, i, depth, hasQuantifierInGroup)) {
                    return true;
                }
                if (depth > 0) {
                    depth--;
                }
            } else if (isQuantifier(c) && depth > 0 && depth < hasQuantifierInGroup.length) {
                hasQuantifierInGroup[depth] = true;
            }
        }
        return false;
    }

    /**
     * Handles a group opening character.
     */
    private static int handleGroupOpen(int depth, boolean[] hasQuantifierInGroup) {
        // Depth keeps counting past the array size so that closes stay balanced.
        depth++;
        if (depth < hasQuantifierInGroup.length) {
            hasQuantifierInGroup[depth] = false;
        }
        return depth;
    }

    /**
     * Checks for deeply nested quantifier pattern when encountering a closing parenthesis.
     */
    private static boolean checkDeepNestedQuantifierAtClose(String regex, int closeIndex, int depth,
                                                              boolean[] hasQuantifierInGroup) {
        if (closeIndex + 1 >= regex.length()) {
            return false;
        }

        char next = regex.charAt(closeIndex + 1);
        // The depth > 1 test means the outermost group is never flagged by this check.
        return isQuantifier(next) && depth < hasQuantifierInGroup.length &&
               hasQuantifierInGroup[depth] && depth > 1;
    }

    /**
     * Detects repeating alternation with quantifiers which can cause exponential backtracking.
     * Example: (a|ab)+
     */
    private static boolean hasRepeatingAlternationWithQuantifier(String regex) {
        // Only "|" inside a group counts, and only if it came after the most recent "(". "(a|ab)+"
        // fails, while the top-level "^a|b$" passes.
        int parenDepth = 0;
        boolean foundAlternation = false;

        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);

            if (isEscaped(regex, i)) {
                continue;
            }

            if (c == GROUP_OPEN) {
                parenDepth++;
                foundAlternation = false;
            } else if (c == GROUP_CLOSE && parenDepth > 0) {
                if (checkAlternationWithQuantifier(regex, i, foundAlternation)) {
                    return true;
                }
                parenDepth--;
                // Leaving the outermost group clears the alternation flag.
                if (parenDepth == 0) {
                    foundAlternation = false;
                }
            } else if (c == ALTERNATION && parenDepth > 0) {
                foundAlternation = true;
            }
        }
        return false;
    }

    /**
     * Checks for alternation with quantifier pattern when encountering a closing parenthesis.
     */
    private static boolean checkAlternationWithQuantifier(String regex, int closeIndex, boolean hadAlternation) {
        if (!hadAlternation) {
            return false;
        }

        int nextIndex = closeIndex + 1;
        if (nextIndex >= regex.length()) {
            return false;
        }

        char next = regex.charAt(nextIndex);
        return isQuantifier(next);
    }

    /**
     * Detects exponential backtracking patterns.
     * Patterns like (a+)+, (a*)*, (a+)* can cause exponential backtracking.
     */
    private static boolean hasExponentialBacktrackingPattern(String regex) {
        int parenDepth = 0;
        boolean foundQuantifierInGroup = false;

        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);

            if (isEscaped(regex, i)) {
                continue;
            }

            if (c == GROUP_OPEN) {
                parenDepth++;
                foundQuantifierInGroup = false;
            } else if (c == GROUP_CLOSE) {
                if (parenDepth > 0) {
                    parenDepth--;
                    if (checkExponentialBacktrackingAtClose(regex, i, foundQuantifierInGroup)) {
                        return true;
                    }
                }
            } else if (isQuantifier(c) && parenDepth > 0) {
                foundQuantifierInGroup = true;
            }
        }
        return false;
    }

    /**
     * Checks for exponential backtracking pattern when encountering a closing parenthesis.
     */
    private static boolean checkExponentialBacktrackingAtClose(String regex, int closeIndex, boolean foundQuantifierInGroup) {
        if (!foundQuantifierInGroup || closeIndex + 1 >= regex.length()) {
            return false;
        }

        char next = regex.charAt(closeIndex + 1);
        // The "?" quantifier is not flagged here, only + and *.
        if (next != QUANTIFIER_PLUS && next != QUANTIFIER_STAR) {
            return false;
        }

        // Only flagged when the group quantifier is followed by a non-quantifier character
        if (closeIndex + 2 >= regex.length()) {
            return false;
        }

        char afterQuantifier = regex.charAt(closeIndex + 2);
        return !isQuantifier(afterQuantifier);
    }

    /**
     * Detects excessive nested groups which can be a sign of a malicious pattern.
     */
    private static boolean hasExcessiveNestedGroups(String regex) {
        // Every unescaped "(" counts, including "(?:". "(((a)))" passes, "((((a))))" fails, and
        // stray ")" are ignored.
        int maxDepth = 0;
        int currentDepth = 0;

        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);

            // Skip escaped characters
            if (isEscaped(regex, i)) {
                continue;
            }

            if (c == GROUP_OPEN) {
                currentDepth++;
                maxDepth = Math.max(maxDepth, currentDepth);
            } else if (c == GROUP_CLOSE && currentDepth > 0) {
                currentDepth--;
            }
        }

        return maxDepth > MAX_SAFE_NESTING_DEPTH;
    }
}
