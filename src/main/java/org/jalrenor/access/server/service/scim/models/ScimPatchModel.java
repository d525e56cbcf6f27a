/*
 * Holds a SCIM PATCH request body: its schema URNs and operations, read and set through
 * Lombok-generated accessors.
 */
package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Data;

import org.jalrenor.access.server.service.scim.ScimOperation;

/**
 * A SCIM PATCH request.
 */
@Data
public class ScimPatchModel {
    private List<String> schemas;
    private List<ScimOperation> operations;
}
