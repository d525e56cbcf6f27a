/*
 * Runs every injected AwsHeaderValidator against the request. The header each one names must be
 * present and non-blank, and its validator then checks the value.
 */
package org.jalrenor.access.server.security.authentication.aws;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AwsHeaderInterceptor {
    private final List<AwsHeaderValidator> headerValidators;

    public AwsHeaderInterceptor(List<AwsHeaderValidator> headerValidators) {
        this.headerValidators = headerValidators;
    }

    public void validate(@NotNull HttpServletRequest request) {

        // The first failure stops the loop, because the exception thrown inside forEach leaves it;
        // later headers are not checked.
        headerValidators.forEach(validator -> {
            final String headerName = validator.getHeaderName();
            String value = request.getHeader(headerName);
            log.trace("Validating header `{}`; value `{}`", headerName, value);
            // Blank covers null, empty and whitespace-only values, so an absent header fails here
            // rather than inside a validator.
            if (StringUtils.isBlank(value)) {
                log.debug("Missing header `{}`", headerName);
                throw new AwsHeaderValidationException("missing header %s".formatted(headerName));
            }
            validator.validate(value);
        });
    }
}
