/*
 * Accepts an x-amz-region-set header that is either the SDK's global scope id or a region name
 * known to the AWS SDK, matched case-insensitively.
 */
package org.jalrenor.access.server.security.authentication.aws;

import com.amazonaws.regions.Regions;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import software.amazon.awssdk.regions.RegionScope;

@Slf4j
@Component
public class AwsRegionHeaderValidator implements AwsHeaderValidator {

    @Override
    public void validate(String region) {
        // The global scope is compared after trimming and returns before the region lookup.
        if (RegionScope.GLOBAL.id().equals(region.trim())) {
            log.debug("Resolved global scope");
            return;
        }
        try {
            final Regions regions = Regions.fromName(region.toLowerCase());
            log.debug("Resolved region `{}`", regions);
        } catch (Exception e) {
            log.debug("Could not resolve region `{}`", region);
            throw new AwsHeaderValidationException("Could not resolve header `%s`".formatted(getHeaderName()));
        }
    }

    @Override
    public String getHeaderName() {
        return "x-amz-region-set";
    }
}
