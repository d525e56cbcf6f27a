// Stand-in for the platform's support-bundle library: a bundle request (id, name, description,
// creation time, parameters).
package org.jalrenor.support.rest.model;

import java.time.ZonedDateTime;

import lombok.Data;

@Data
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    private ZonedDateTime created;
    private SupportBundleParameters parameters = new SupportBundleParameters();
}
