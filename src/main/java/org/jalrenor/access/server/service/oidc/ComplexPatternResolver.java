package org.jalrenor.access.server.service.oidc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.cache.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Service;

/**
 * Service class that processes complex pattern rules for OIDC claims.
 * Handles regex matching, string operations, and multi-level pattern processing.
 *
 */
@Slf4j
@Service
public class ComplexPatternResolver {

    // Operation prefixes used to detect and parse string operations
    private static final String OP_REPLACE_ALL = "op:replaceAll(";
    private static final String OP_REPLACE_FIRST = "op:replaceFirst(";
    private static final String OP_REPLACE_LAST = "op:replaceLast(";
    private static final String[] OP_REPLACE_PATTERNS = {OP_REPLACE_ALL, OP_REPLACE_FIRST, OP_REPLACE_LAST};

    // Pre-compiled regex patterns
    private static final Pattern CAPTURE_GROUP_NUMBER_PATTERN = Pattern.compile("\\$(\\d+)");
    /**
     * Groups 2-3, 4-5 and 6-7 hold the two quoted arguments of replaceAll, replaceFirst and
     * replaceLast, in that order, and parseStringOperations relies on that mapping. Each argument
     * needs at least one character and no double quote, and no space may follow the comma.
     * op:replaceAll("a","") therefore parses to no operation.
     */
    private static final Pattern COMBINED_STRING_OPERATIONS_PATTERN = Pattern.compile(
            "(op:replaceAll\\(\"([^\"]+)\",\"([^\"]+)\"\\)|" +
            "op:replaceFirst\\(\"([^\"]+)\",\"([^\"]+)\"\\)|" +
            "op:replaceLast\\(\"([^\"]+)\",\"([^\"]+)\"\\))");
    private static final String ERROR_MULTIPLE_GROUPS_NO_REGEX = "Replacement template requires multiple capture groups ($2, $3, etc.) but no regex pattern provided: {}";
    private static final String ERROR_INVALID_REGEX_SYNTAX = "Invalid regex pattern syntax: {}";

    /**
     * Used only when reading the configured timeout throws.
     */
    private static final long DEFAULT_REGEX_TIMEOUT_MS = 300;

    private final InternalConfigurationServicePool configurationServicePool;
    private final ExecutorService regexExecutor;
    private final LoadingCache<String, Pattern> patternCache;

    public ComplexPatternResolver(MultiTenantService multiTenantService, InternalConfigurationServicePool configurationServicePool) {
        this.configurationServicePool = configurationServicePool;
        // Each match runs on its own virtual thread. A match that times out is cancelled, and its
        // input (InterruptibleCharSequence) ends it, so that it gives its carrier thread back.
        this.regexExecutor = Executors.newVirtualThreadPerTaskExecutor();
        // The supplier builds a Guava cache keyed by regex text. Its write expiry comes from the
        // OIDC cache configuration, so a changed pattern string compiles to a new entry.
        this.patternCache = new TenantAwareLoadingCache<>(multiTenantService, () -> {
            long expireSeconds = configurationServicePool.getInternalConfigurationService()
                    .getConfiguration().getSecurity().getOidc().getCache().getExpireAfterWriteSeconds();
            return CacheBuilder.newBuilder()
                    .expireAfterWrite(expireSeconds, TimeUnit.SECONDS)
                    .build(CacheLoader.from((String regex) ->
                            regex != null ? Pattern.compile(regex) : null));
        });
    }

    /**
     * Gets the regex timeout from configuration, falling back to default if not configured.
     */
    private long getRegexTimeout() {
        try {
            AccessConfiguration config = configurationServicePool.getInternalConfigurationService().getConfiguration();
            // The timeout is read on every call, so a changed value applies to the next match
            // without a restart.
            return config.getSecurity().getOidc().getClaimPatternTimeoutMillis();
        } catch (Exception e) {
            log.warn("Failed to get regex timeout from configuration, using default: {}", DEFAULT_REGEX_TIMEOUT_MS, e);
            return DEFAULT_REGEX_TIMEOUT_MS;
        }
    }

    /**
     * Shuts down the executor service when the Spring context is destroyed.
     */
    @PreDestroy
    public void shutdown() {
        if (!regexExecutor.isShutdown()) {
            log.debug("Shutting down regex executor service");
            // A graceful stop comes first, then shutdownNow after 2 seconds, with one more second
            // to wait. A match still running after that only logs an error.
            regexExecutor.shutdown();
            try {
                if (!regexExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("Regex executor did not terminate gracefully within 2 seconds, forcing shutdown");
                    regexExecutor.shutdownNow();
                    if (!regexExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                        log.error("Regex executor did not terminate after forced shutdown");
                    }
                }
            } catch (InterruptedException e) {
                // Restore the interrupt flag so callers higher up still see the interruption.
                regexExecutor.shutdownNow();
                Thread.currentThread().interrupt();
                log.warn("Regex executor shutdown interrupted");
            }
        }
    }

    /**
     * Processes a complex pattern rule for each given attribute value,
     * applying regex matching and string operations based on the rule definition.
     *
     * Framework for complex pattern processing:
     * 1. [0] of the pattern parts is skipped; the remaining parts are operations, regex or replacement templates
     * 2. Each attribute value is processed sequentially with those parts
     * 3. Returns the processed values
     *
     * @param attributesToResolve Attribute values to process
     * @param patternParts Array of pattern parts (first element is skipped, remaining elements are operations/regex/templates)
     * @return List of processed claim values, or empty list if any pattern fails
     */
    public List<String> processComplexPattern(List<String> attributesToResolve, String[] patternParts) {
        List<String> processedClaims = new ArrayList<>();

        for (String attribute : attributesToResolve) {
            String processedAttribute = processComplexAttribute(attribute, patternParts);
            // The empty string is the failure marker of processComplexAttribute. One failing
            // attribute, an empty input value or a null input empties the whole result. Successful
            // values keep their input order.
            if (!processedAttribute.isEmpty()) {
                processedClaims.add(processedAttribute);
            } else {
                // If any attribute fails to process, return empty list (fail fast)
                return Collections.emptyList();
            }
        }

        return processedClaims;
    }

    /**
     * Processes complex pattern for a single attribute.
     */
    private String processComplexAttribute(String attribute, String[] parts) {
        return processPartsSequentially(attribute, parts);
    }

    /**
     * Processes pattern parts sequentially.
     * Order is important - each part is executed in sequence.
     *
     * @param attribute The value to be processed
     * @param parts Array of pattern parts (first element is skipped, the rest are operations, regex and templates in order)
     * @return The processed claim value, or empty string if processing fails
     */
    private String processPartsSequentially(String attribute, String[] parts) {
        // With only parts[0] there is nothing to apply, and a non-null value passes through
        // unchanged. Null becomes "", which the caller treats as failure.
        if (attribute == null || parts.length < 2) {
            return attribute != null ? attribute : "";
        }

        // Encapsulated state for processing
        ProcessingState state = new ProcessingState(attribute);

        // Process each part sequentially (the attribute is already in currentValue)
        for (int i = 1; i < parts.length; i++) {
            // Whitespace around a part is trimmed, so a regex or template cannot begin or end with
            // a space.
            String part = parts[i].trim();
            if (!processPart(part, state)) {
                return "";
            }
        }

        // Final result
        return state.currentValue;
    }

    /**
     * Processes a single part (operation, regex, or replacement template) based on its type.
     *
     * @param part The pattern part to process
     * @param state The current processing state
     * @return true if processing was successful, false otherwise
     */
    private boolean processPart(String part, ProcessingState state) {
        // Check if this is an operation (contains an op:replace... prefix)
        if (isOperationPart(part)) {
            return processOperationPartInState(part, state);
        }
        // Check if this is a regex pattern (contains regex syntax)
        if (isRegexPart(part)) {
            // isRegexPart already excludes templates. A part with any $ followed by a digit is
            // handled as a template even when it also holds regex syntax, e.g. "[a-z]+$1".
            return processRegexPartInState(part, state);
        }
        // Check if this is a replacement template ($0, $1, $2, $22, etc.)
        if (isReplacementTemplatePart(part)) {
            return processReplacementTemplatePartInState(part, state);
        }

        // Unknown part type - log warning and continue
        log.warn("Unknown part type in pattern: {}", part);
        // Skipping leaves the value untouched and lets the remaining parts run. A plain literal
        // part cannot set a constant value.
        return true;
    }

    /**
     * Processes an operation part and updates the processing state.
     */
    private boolean processOperationPartInState(String part, ProcessingState state) {
        String operationResult = processOperationPart(part, state.currentValue, state.lastMatcher, state.operationsBetweenRegexAndReplacement);
        if (operationResult == null) {
            return false;
        }
        state.currentValue = operationResult;
        return true;
    }

    /**
     * Processes a regex part and updates the processing state.
     */
    private boolean processRegexPartInState(String part, ProcessingState state) {
        // The regex runs on the value as changed by earlier parts. Without a following template, a
        // regex only acts as a check: no match fails the attribute, and a match leaves the value
        // as it is.
        Matcher newMatcher = processRegexPart(part, state.currentValue);
        if (newMatcher == null) {
            return false;
        }
        // Starting a new regex drops any operations queued after the previous one. Operations with
        // no template between two regexes have no effect.
        state.resetAfterRegex(part, newMatcher);
        return true;
    }

    /**
     * Processes a replacement template part and updates the processing state.
     */
    private boolean processReplacementTemplatePartInState(String part, ProcessingState state) {
        String replacementResult = processReplacementTemplate(part, state.currentValue, state.lastMatcher, state.operationsBetweenRegexAndReplacement);
        if (replacementResult == null) {
            return false;
        }
        state.currentValue = replacementResult;
        state.resetAfterReplacement();
        return true;
    }

    /**
     * Processes a replacement template part.
     */
    private String processReplacementTemplate(String part, String currentValue, Matcher lastMatcher, List<String> operationsBetweenRegexAndReplacement) {
        // If no regex was matched before, use default regex ^(.+)$ to match entire value
        Matcher matcherToUse = lastMatcher;
        if (matcherToUse == null) {
            // Validate that template doesn't reference groups that won't exist
            if (needsMultipleCaptureGroups(part)) {
                // The default regex has only group 1, so a template using $2 or higher is rejected
                // here rather than by the group-count check.
                log.error(ERROR_MULTIPLE_GROUPS_NO_REGEX, part);
                return null;
            }
            // Default regex: ^(.+)$ matches entire value and captures it in group 1
            // This allows $0 (full match) and $1 (captured group) to work
            String regexToUse = "^(.+)$";
            // With no flags set, '.' excludes line terminators. An empty value, or one with a line
            // break inside it, does not match, and the template fails.
            matcherToUse = matchRegexPattern(regexToUse, currentValue);
            if (matcherToUse == null) {
                // Regex didn't match - this shouldn't happen with ^(.+)$ on non-empty value
                log.error("Default regex did not match value: {}", currentValue);
                return null;
            }
            // Clear operations since they can't be applied to default regex
            operationsBetweenRegexAndReplacement.clear();
        } else {
            // Custom regex was used - validate that template doesn't reference non-existent groups
            int maxGroupNeeded = getMaxCaptureGroupNumber(part);

            // Validation: check if max group referenced exceeds what the regex provides
            if (maxGroupNeeded > matcherToUse.groupCount()) {
                // Example: the template "$3-$1" after a regex with two groups fails the attribute
                // instead of leaving "$3" in the output.
                log.error("Replacement template requires capture group ${} but regex only has {} groups",
                        maxGroupNeeded, matcherToUse.groupCount());
                return null;
            }
        }

        // Check if there were operations before the replacement template
        String[] transformedCaptureGroups = null;
        if (!operationsBetweenRegexAndReplacement.isEmpty()) {
            // Apply operations to each capture group and store them for use in replacement template
            transformedCaptureGroups = applyOperationsToCaptureGroups(matcherToUse, operationsBetweenRegexAndReplacement);
            if (transformedCaptureGroups != null && transformedCaptureGroups.length == 0) {
                // No transformed groups - use original capture groups
                transformedCaptureGroups = null;
            }
        }

        // Apply replacement template with matcher and transformed groups
        String result = applyReplacementTemplateWithTransformedGroups(part, matcherToUse, transformedCaptureGroups);

        // Validate replacement result: should not be empty
        if (result != null && !result.isEmpty()) {
            // An empty result fails the attribute, the same as a regex that does not match.
            return result;
        } else {
            log.debug("Replacement template {} resulted in empty value", part);
            return null;
        }
    }

    /**
     * Processes an operation part.
     */
    private String processOperationPart(String part, String currentValue, Matcher lastMatcher, List<String> operationsBetweenRegexAndReplacement) {
        // If there's a pending matcher, store the operation for later application
        if (lastMatcher != null) {
            // After a regex, operations do not touch the current value. They are queued and later
            // run on each capture group when the replacement template is reached. Example with
            // parts "^([a-z]+)\.([a-z]+)$", op:replaceAll("a","4") and "$2_$1" on "anna.bob": the
            // groups become "4nn4" and "bob", giving "bob_4nn4".
            operationsBetweenRegexAndReplacement.add(part);
            return currentValue;
        }

        // Apply operation immediately (no regex stored)
        // This handles operations at the start (e.g., op1 before any regex)
        String result = applySingleOperation(part, currentValue);

        // Validate operation result: should not be empty
        if (result != null && !result.isEmpty()) {
            return result;
        } else {
            log.debug("Operation {} resulted in empty value", part);
            return null;
        }
    }

    /**
     * Processes a regex part.
     */
    private Matcher processRegexPart(String part, String currentValue) {
        Matcher matcher = matchRegexPattern(part, currentValue);
        if (matcher == null) {
            log.debug("Regex pattern {} did not match current value {}", part, currentValue);
            return null;
        }
        return matcher;
    }

    /**
     * Checks if a pattern part is a string operations part.
     */
    private boolean isOperationPart(String part) {
        return containsOpReplacePattern(part);
    }

    /**
     * Checks if a pattern part is a regex part.
     * Regex parts are neither operations nor replacement templates and contain regex syntax.
     */
    private boolean isRegexPart(String part) {
        if (part == null || part.isEmpty()) {
            return false;
        }
        // Exclude operations and replacement templates
        if (containsOpReplacePattern(part) || isReplacementTemplatePart(part)) {
            return false;
        }
        // Regex patterns typically contain regex syntax
        return part.startsWith("^") || part.endsWith("$") ||
               (part.contains("^") && part.contains("$")) ||
               part.contains("[") || part.contains("]") ||
               part.contains("\\") || part.contains("*") ||
               part.contains("+") || part.contains("?");
    }

    /**
     * Checks if a pattern part is a replacement template.
     * Replacement templates use $0, $1, $2, etc. syntax (one or more digits).
     */
    private boolean isReplacementTemplatePart(String part) {
        if (part == null || part.isEmpty()) {
            return false;
        }
        // Must not be an operation
        if (containsOpReplacePattern(part)) {
            return false;
        }
        // Check for $0 or any $N pattern (N can be multiple digits like $12, $22, etc.)
        return part.contains("$0") || CAPTURE_GROUP_NUMBER_PATTERN.matcher(part).find();
    }

    /**
     * Applies all string operations found in an operation part to a string, in order.
     */
    private String applySingleOperation(String operationPart, String input) {
        if (operationPart == null || input == null) {
            return input;
        }

        log.debug("applySingleOperation: operationPart='{}', input='{}'", operationPart, input);

        // Parse the operations in this part
        List<StringOperation> operations = parseStringOperations(operationPart);
        // A part that holds an op prefix but no well-formed operation, such as one with an empty
        // argument, leaves the value unchanged. The caller still counts this as success.
        if (operations.isEmpty()) {
            log.warn("No operations found in part: {}", operationPart);
            return input;
        }

        // Apply all operations in sequence
        String result = input;
        for (StringOperation operation : operations) {
            log.debug("Applying operation: type={}, fromPattern='{}', toReplacement='{}' to input '{}'",
                    operation.type, operation.fromPattern, operation.toReplacement, result);
            result = applyOperation(result, operation);
            log.debug("Result after operation: '{}'", result);
        }

        log.debug("Final result from applySingleOperation: '{}'", result);
        return result;
    }

    /**
     * Applies operations to each capture group and stores the results.
     * This ensures that capture groups are already transformed when the replacement is applied.
     * Returns an empty array if there is no matcher or no operations.
     */
    private String[] applyOperationsToCaptureGroups(Matcher matcher, List<String> operations) {
        if (matcher == null || operations == null || operations.isEmpty()) {
            return new String[0];
        }
        int groupCount = matcher.groupCount();
        // Store transformed capture groups: index 0 is entire match, indices 1+ are capture groups
        String[] transformedGroups = new String[groupCount + 1];

        // Entire match ($0) is NOT transformed by operations - it keeps the original value
        transformedGroups[0] = matcher.group(0);

        log.debug("applyOperationsToCaptureGroups: groupCount={}, operations={}", groupCount, operations);

        // Apply all operations to each capture group in sequence
        for (int i = 1; i <= groupCount; i++) {
            String capturedGroup = matcher.group(i);
            log.debug("Processing group {}: original='{}'", i, capturedGroup);
            if (capturedGroup != null) {
                // Apply all operations in sequence to this capture group
                String transformed = capturedGroup;
                for (String operationPart : operations) {
                    log.debug("Applying operation '{}' to group {}: '{}' -> ", operationPart, i, transformed);
                    // Apply operation to the result of previous operation
                    transformed = applySingleOperation(operationPart, transformed);
                    log.debug("Result after operation '{}': '{}'", operationPart, transformed);
                    if (transformed == null) {
                        log.warn("Operation '{}' returned null for group {}, using original", operationPart, i);
                        // If operation fails, use original value
                        transformed = capturedGroup;
                        break;
                    }
                }
                // An operation that empties a group does not fail here; the empty text is
                // inserted. Only an empty overall template result fails the part.
                transformedGroups[i] = transformed;
                log.debug("Final transformed group {}: '{}'", i, transformed);
            } else {
                transformedGroups[i] = null;
                log.debug("Group {} is null", i);
            }
        }

        log.debug("Transformed groups array: length={}, contents={}", transformedGroups.length, java.util.Arrays.toString(transformedGroups));
        return transformedGroups;
    }

    /**
     * Matches a regex expression against the transformed input.
     * Returns null if the regex does not match or if timeout/interruption occurs.
     */
    private Matcher matchRegexPattern(String regexExpression, String input) {
        if (regexExpression == null || input == null) {
            return null;
        }
        try {
            Pattern compiledPattern = compilePattern(regexExpression);
            if (compiledPattern == null) {
                return null;
            }
            return matchPatternWithTimeout(compiledPattern, input, regexExpression);
        } catch (PatternSyntaxException e) {
            log.error(ERROR_INVALID_REGEX_SYNTAX, regexExpression, e);
            return null;
        } catch (Exception e) {
            log.error("Error matching regex pattern: {}", regexExpression, e);
            return null;
        }
    }

    /**
     * Replaces capture group references in the template with actual values from the matcher.
     */
    private String replaceCaptureGroups(String template, int groupCount, Matcher matcher, String[] transformedCaptureGroups) {
        // Descending order keeps shorter numbers from consuming longer ones. With 12 groups and
        // the template "$12-$1", "$12" is replaced first. In ascending order, "$1" would hit the
        // start of "$12" and leave group 1 followed by "2".
        String result = template;
        // Replace capture groups in reverse order to handle $22, $21, etc. before $2, $1
        for (int i = groupCount; i >= 1; i--) {
            String capturedGroup = getCaptureGroup(i, matcher, transformedCaptureGroups);
            // A group that did not take part in the match is null in both the transformed array
            // and the matcher. Its $N then stays in the result as literal text.
            if (capturedGroup != null) {
                String dollarPattern = "$" + i;
                String beforeReplace = result;
                result = result.replace(dollarPattern, capturedGroup);
                log.debug("Replacing '{}' with '{}': '{}' -> '{}'", dollarPattern, capturedGroup, beforeReplace, result);
            }
        }
        return result;
    }

    /**
     * Gets a capture group value, using transformed groups if available.
     */
    private String getCaptureGroup(int groupIndex, Matcher matcher, String[] transformedCaptureGroups) {
        boolean hasTransformedGroups = transformedCaptureGroups != null;
        boolean indexInBounds = hasTransformedGroups && groupIndex < transformedCaptureGroups.length;
        boolean valueNotNull = indexInBounds && transformedCaptureGroups[groupIndex] != null;

        if (hasTransformedGroups && indexInBounds && valueNotNull) {
            String capturedGroup = transformedCaptureGroups[groupIndex];
            log.debug("Using transformed group {}: '{}' (from index {} of array length {})", groupIndex, capturedGroup, groupIndex, transformedCaptureGroups.length);
            return capturedGroup;
        } else {
            String capturedGroup = matcher.group(groupIndex);
            log.warn("Using original group {}: '{}' instead of transformed. hasTransformedGroups={}, indexInBounds={}, valueNotNull={}, arrayLength={}",
                    groupIndex, capturedGroup, hasTransformedGroups, indexInBounds, valueNotNull,
                    hasTransformedGroups ? transformedCaptureGroups.length : -1);
            if (hasTransformedGroups && indexInBounds) {
                log.warn("Transformed group {} value is null, original matcher group is: '{}'", groupIndex, capturedGroup);
            }
            return capturedGroup;
        }
    }

    /**
     * Applies the replacement template using capture groups from the matcher.
     * If transformedCaptureGroups is provided, uses the transformed values instead of original matcher groups.
     */
    private String applyReplacementTemplateWithTransformedGroups(String replacementTemplate, Matcher matcher, String[] transformedCaptureGroups) {
        if (replacementTemplate == null || matcher == null) {
            return "";
        }

        int groupCount = matcher.groupCount();
        log.debug("applyReplacementTemplateWithTransformedGroups: template='{}', groupCount={}, transformedGroups={}, expectedArraySize={}",
                replacementTemplate, groupCount, transformedCaptureGroups != null ? java.util.Arrays.toString(transformedCaptureGroups) : "null", groupCount + 1);

        if (transformedCaptureGroups != null && transformedCaptureGroups.length != groupCount + 1) {
            log.warn("Transformed groups array has unexpected size: {} (expected {})", transformedCaptureGroups.length, groupCount + 1);
        }

        String result = replacementTemplate;
        // Determine the full match used for $0
        String fullMatch;
        if (transformedCaptureGroups != null && transformedCaptureGroups.length > 0) {
            // Use transformed group at index 0
            fullMatch = transformedCaptureGroups[0];
        } else {
            // Fallback to matcher.group(0) if transformed groups not available
            fullMatch = matcher.group(0);
        }

        // Replace capture groups ($1, $2, $22, etc.) in reverse order to handle multi-digit numbers correctly
        // Process from highest to lowest to ensure $22 is replaced before $2
        result = replaceCaptureGroups(result, groupCount, matcher, transformedCaptureGroups);

        // Replace $0 with full match (always the entire, untransformed match)
        if (result.contains("$0")) {
            String dollarZeroPattern = "$0";
            // $0 is replaced after the numbered groups and always with the untransformed full
            // match. Index 0 of the transformed array is never changed by operations.
            result = result.replace(dollarZeroPattern, fullMatch);
        }

        return result;
    }

    /**
     * Checks if the replacement template needs multiple capture groups.
     *
     * @param replacementTemplate The replacement template to check
     * @return true if template references $2 or higher (requires multiple capture groups), false otherwise
     */
    private boolean needsMultipleCaptureGroups(String replacementTemplate) {
        int maxGroup = getMaxCaptureGroupNumber(replacementTemplate);
        return maxGroup > 1;
    }

    /**
     * Gets the maximum capture group number referenced in the replacement template.
     *
     * @param replacementTemplate The replacement template to analyze
     * @return The maximum capture group number (e.g., 2 for $2, 22 for $22), or 0 if no capture groups are referenced
     */
    private int getMaxCaptureGroupNumber(String replacementTemplate) {
        if (replacementTemplate == null || replacementTemplate.isEmpty()) {
            return 0;
        }
        int maxGroup = 0;
        Matcher m = CAPTURE_GROUP_NUMBER_PATTERN.matcher(replacementTemplate);
        while (m.find()) {
            try {
                // A run of digits too long for an int throws and is ignored. Such a reference does
                // not count toward the maximum.
                int groupNum = Integer.parseInt(m.group(1));
                if (groupNum > maxGroup) {
                    maxGroup = groupNum;
                }
            } catch (NumberFormatException e) {
                // Invalid group number, ignore
            }
        }
        return maxGroup;
    }

    /**
     * Compiles a regex pattern using cached compiled patterns.
     *
     * @param regexExpression The regex pattern to compile
     * @return The compiled pattern, or null if compilation failed
     */
    private Pattern compilePattern(String regexExpression) {
        Pattern compiledPattern = getCachedPattern(regexExpression);
        if (compiledPattern == null) {
            log.error("Regex pattern compilation failed or timed out: {}", regexExpression);
            return null;
        }
        return compiledPattern;
    }

    /**
     * Finds a match with timeout protection.
     *
     * @param compiledPattern The compiled pattern to match
     * @param transformedInput The input string to match against
     * @param regexExpression The original regex expression (for error logging)
     * @return The matcher if found, null otherwise
     */
    private Matcher matchPatternWithTimeout(Pattern compiledPattern, String transformedInput, String regexExpression) {
        // An empty result covers no match as well as timeout, interruption and task failure. In
        // every case the part fails.
        Optional<Matcher> matcherOpt = findWithTimeout(compiledPattern, transformedInput);
        if (matcherOpt.isEmpty()) {
            long timeout = getRegexTimeout();
            log.error("Regex matching timed out after {}ms for pattern: {} on input: {}",
                    timeout, regexExpression, transformedInput);
            return null;
        }

        Matcher matcher = matcherOpt.get();
        if (matcher == null) {
            log.debug("Regex expression {} did not match transformed input {}", regexExpression, transformedInput);
            return null;
        }
        return matcher;
    }

    /**
     * Parses string operations from a part string using the pre-compiled pattern.
     *
     * @param operationPart The operation part containing string operations
     * @return List of parsed string operations
     */
    private List<StringOperation> parseStringOperations(String operationPart) {
        List<StringOperation> operations = new ArrayList<>();

        Matcher combinedMatcher = COMBINED_STRING_OPERATIONS_PATTERN.matcher(operationPart);
        // A part may hold several operations. Each match becomes one operation, they run left to
        // right, and text between them is ignored.
        while (combinedMatcher.find()) {
            String fullMatch = combinedMatcher.group(0);
            if (fullMatch.startsWith(OP_REPLACE_ALL)) {
                operations.add(new StringOperation(StringOperation.OperationType.REPLACE_ALL, combinedMatcher.group(2), combinedMatcher.group(3)));
            } else if (fullMatch.startsWith(OP_REPLACE_FIRST)) {
                operations.add(new StringOperation(StringOperation.OperationType.REPLACE_FIRST, combinedMatcher.group(4), combinedMatcher.group(5)));
            } else if (fullMatch.startsWith(OP_REPLACE_LAST)) {
                operations.add(new StringOperation(StringOperation.OperationType.REPLACE_LAST, combinedMatcher.group(6), combinedMatcher.group(7)));
            }
        }

        return operations;
    }

    /**
     * Applies a single string operation to the input text.
     */
    private String applyOperation(String input, StringOperation operation) {
        // All three operations are literal, not regex. Example on "a.b.c" with arguments "." and
        // "-": replaceAll gives "a-b-c", replaceFirst gives "a-b.c", and replaceLast gives
        // "a.b-c".
        return switch (operation.type) {
            case REPLACE_ALL -> {
                log.debug("Applying op:replaceAll: fromPattern='{}' (length={}, chars={}), toReplacement='{}' (length={}, chars={}) in input='{}' (length={}, chars={})",
                        operation.fromPattern, operation.fromPattern.length(), java.util.Arrays.toString(operation.fromPattern.toCharArray()),
                        operation.toReplacement, operation.toReplacement.length(), java.util.Arrays.toString(operation.toReplacement.toCharArray()),
                        input, input.length(), java.util.Arrays.toString(input.toCharArray()));
                // Literal (non-regex) replacement of all occurrences
                String result = input.replace(operation.fromPattern, operation.toReplacement);
                log.debug("Result of op:replaceAll: '{}' (length={}, chars={})", result, result.length(), java.util.Arrays.toString(result.toCharArray()));
                yield result;
            }
            case REPLACE_FIRST -> {
                // Use Pattern.quote() to escape special regex characters for literal matching
                log.debug("Applying op:replaceFirst: '{}' -> '{}' in '{}'", operation.fromPattern, operation.toReplacement, input);
                // Pattern.quote and quoteReplacement make both arguments literal, so "." and "$"
                // in them have no regex meaning.
                yield input.replaceFirst(Pattern.quote(operation.fromPattern), Matcher.quoteReplacement(operation.toReplacement));
            }
            case REPLACE_LAST -> {
                log.debug("Applying op:replaceLast: '{}' -> '{}' in '{}'", operation.fromPattern, operation.toReplacement, input);
                yield applyReplaceLast(input, operation.fromPattern, operation.toReplacement);
            }
        };
    }

    /**
     * Replaces the last occurrence of a literal string, using lastIndexOf and a single allocation.
     *
     * @param input The input string
     * @param fromPattern The pattern to search for
     * @param toReplacement The replacement string
     * @return The string with the last occurrence of fromPattern replaced by toReplacement
     */
    private static String applyReplaceLast(String input, String fromPattern, String toReplacement) {
        if (input == null || fromPattern == null || toReplacement == null) {
            return input;
        }

        // Parsed operations never pass an empty fromPattern here, because the combined pattern
        // needs at least one character per argument.
        int lastIndex = input.lastIndexOf(fromPattern);
        if (lastIndex == -1) {
            return input; // No match found
        }

        // Calculate size needed - single allocation
        int estimatedSize = input.length() - fromPattern.length() + toReplacement.length();
        // This is the exact size of the result. For "a.b.c" with "." and "--" it is 5 - 1 + 2 = 6;
        // the floor of 16 only sets the initial capacity.
        StringBuilder sb = new StringBuilder(Math.max(estimatedSize, 16));

        // Build: [before] + [replacement] + [after]
        sb.append(input, 0, lastIndex);
        sb.append(toReplacement);
        sb.append(input, lastIndex + fromPattern.length(), input.length());

        return sb.toString();
    }

    /**
     * Compiles a regex pattern with caching.
     * No timeout is applied to compilation; matching is protected with a timeout (see findWithTimeout).
     *
     * Pattern caching is handled by TenantAwareLoadingCache (Guava-backed, tenant-aware).
     */
    private Pattern getCachedPattern(String regexExpression) {
        if (regexExpression == null) {
            log.error("Regex expression is null");
            return null;
        }
        try {
            // Guava wraps a PatternSyntaxException thrown by the loader, so the cause is logged.
            // An invalid regex becomes null rather than an exception.
            return patternCache.get(regexExpression);
        } catch (Exception e) {
            log.error("Pattern compilation failed: {}", regexExpression, e.getCause());
            return null;
        }
    }

    /**
     * Performs thread-safe regex matching with timeout protection using virtual threads.
     * This method protects against ReDoS by timing out the actual matching operation.
     * Each thread gets its own Matcher instance.
     */
    private Optional<Matcher> findWithTimeout(Pattern pattern, String input) {
        if (pattern == null || input == null) {
            log.error("Pattern or input is null");
            return Optional.empty();
        }

        long timeout = getRegexTimeout();
        Future<Matcher> future = null;
        try {
            // Submit the matching operation as a task that creates its own Matcher
            // This ensures thread safety: each thread gets its own Matcher
            future = regexExecutor.submit(() -> {
                Matcher threadMatcher = pattern.matcher(new InterruptibleCharSequence(input));
                // find looks for the first match anywhere, so an unanchored regex may match a
                // substring, and the groups refer to that first match only. Example: "([a-z]+)@"
                // on "user@host" gives group 1 "user".
                if (threadMatcher.find()) {
                    return threadMatcher;
                }
                return null;
            });

            // The timeout is read from configuration on every match. Future.get also makes the
            // task's Matcher state visible to this thread, so its groups can be read after find
            // succeeded on the virtual thread.
            Matcher matcher = future.get(timeout, TimeUnit.MILLISECONDS);
            // A task that finds no match returns null, which becomes an empty Optional. This is
            // the same result as a timeout, an interruption or a task failure.
            return Optional.ofNullable(matcher);
        } catch (TimeoutException e) {
            log.warn("Regex matching timed out after {}ms for pattern: {}", timeout, pattern.pattern());
            future.cancel(true);
            return Optional.empty();
        } catch (InterruptedException e) {
            // Restore the flag so the caller can still see the interruption. The part then fails
            // like a timeout.
            Thread.currentThread().interrupt();
            log.error("Regex matching interrupted for pattern: {}", pattern.pattern(), e);
            return Optional.empty();
        } catch (Exception e) {
            log.error("Error executing regex match: {}", pattern.pattern(), e);
            return Optional.empty();
        }
    }

    /**
     * Checks if a string contains any replacement function pattern.
     * Single source of truth for replacement function detection.
     *
     * @param str The string to check
     * @return true if the string contains any replacement function pattern
     */
    public static boolean containsOpReplacePattern(String str) {
        if (str == null) {
            return false;
        }
        for (String pattern : OP_REPLACE_PATTERNS) {
            // The prefix may appear anywhere in the part. Any part containing it is handled as an
            // operation, even one that also looks like a regex or template.
            if (str.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encapsulates the state carried between pattern parts.
     */
    private class ProcessingState {
        /**
         * lastMatcher is non-null only between a regex and the next template or regex. Operations
         * are queued only while it is set.
         */
        String currentValue;
        Matcher lastMatcher;
        String lastRegexExpression;
        List<String> operationsBetweenRegexAndReplacement;

        ProcessingState(String initialValue) {
            this.currentValue = initialValue;
            this.lastMatcher = null;
            this.lastRegexExpression = null;
            this.operationsBetweenRegexAndReplacement = new ArrayList<>();
        }

        void resetAfterReplacement() {
            this.lastMatcher = null;
            this.lastRegexExpression = null;
            this.operationsBetweenRegexAndReplacement.clear();
        }

        void resetAfterRegex(String regexExpression, Matcher matcher) {
            this.lastRegexExpression = regexExpression;
            this.lastMatcher = matcher;
            this.operationsBetweenRegexAndReplacement.clear();
        }
    }

    /**
     * Represents a parsed string operation.
     */
    private class StringOperation {
        final OperationType type;
        final String fromPattern;
        final String toReplacement;

        StringOperation(OperationType type, String fromPattern, String toReplacement) {
            this.type = type;
            this.fromPattern = fromPattern;
            this.toReplacement = toReplacement;
        }

        enum OperationType {
            REPLACE_ALL,
            REPLACE_FIRST,
            REPLACE_LAST
        }
    }

    /**
     * The input of a match. Matching itself never looks at interruption, so a cancelled match
     * stops here, at the next character it reads.
     */
    private static class InterruptibleCharSequence implements CharSequence {
        private final CharSequence text;

        InterruptibleCharSequence(CharSequence text) {
            this.text = text;
        }

        @Override
        public char charAt(int index) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Regex matching cancelled");
            }
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
