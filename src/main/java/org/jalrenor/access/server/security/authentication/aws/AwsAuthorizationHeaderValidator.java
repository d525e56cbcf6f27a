/*
 * Checks the authorization header of a signed request. The first token must name the expected
 * signing algorithm, and every key registered by an AwsAuthorizationPartValidator bean must appear
 * as a key=value token. Each value found is then passed to the validator registered for its key,
 * and any failure raises AwsHeaderValidationException.
 */
package org.jalrenor.access.server.security.authentication.aws;

import com.nimbusds.jose.util.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Validates that authorization header contains all required information
 */
@Slf4j
@Component
public class AwsAuthorizationHeaderValidator implements AwsHeaderValidator {

    private static final String SIGNING_ALGORITHM = "AWS4-ECDSA-P256-SHA256";
    /**
     * Keyed by each part validator's getKey; two validators with the same key make
     * Collectors.toMap throw IllegalStateException at construction.
     */
    private final Map<String, AwsAuthorizationPartValidator> authorizationPartValidators;

    public AwsAuthorizationHeaderValidator(List<AwsAuthorizationPartValidator> authorizationPartValidators) {
        this.authorizationPartValidators = authorizationPartValidators.stream()
                .collect(Collectors.toMap(AwsAuthorizationPartValidator::getKey, Function.identity()));
    }

    @Override
    public void validate(String authorization) {
        // Splits on whitespace with an optional comma before it, so "ALG Credential=X,
        // SignedHeaders=a;b" yields the tokens ALG, Credential=X and SignedHeaders=a;b.
        String[] authorizationParts = authorization.trim().split("(,)?\\s+");
        if (!SIGNING_ALGORITHM.equalsIgnoreCase(authorizationParts[0])) {
            log.debug("Wrong signing algorithm {}", authorizationParts[0]);
            throw new AwsHeaderValidationException("Could not resolve header `%s`".formatted(getHeaderName()));
        }
        // Tokens without '=' are dropped and keys that no validator registers are ignored; a
        // registered key repeated in the header makes toMap throw IllegalStateException.
        Map<String, String> authMap = Arrays.stream(authorizationParts)
                .filter(part -> part.contains("="))
                .map(part -> {
                    final String[] split = part.split("=", 2);
                    if (split.length == 1) {
                        return Pair.of(split[0], "");
                    }
                    return Pair.of(split[0], split[1]);
                })
                .filter(pair -> authorizationPartValidators.containsKey(pair.getLeft()))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        // Every registered key is mandatory, so adding a part validator bean makes its key
        // required in every header.
        Set<String> missingParts = authorizationPartValidators.keySet().stream()
                .filter(Predicate.not(authMap::containsKey))
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(missingParts)) {
            log.debug("Missing aws authorization parts `{}`", missingParts);
            throw new AwsHeaderValidationException("Could not resolve header `%s`".formatted(getHeaderName()));
        }
        authMap.forEach((key, value) -> authorizationPartValidators.get(key).validate(value));
    }

    @Override
    public String getHeaderName() {
        return "authorization";
    }
}
