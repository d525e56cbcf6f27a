package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.server.model.Group;

/**
 * A page of SCIM groups (a list response).
 */
@Value
public class ScimGroupsModel {
    List<Group> resources;
    int totalResults;
    int itemsPerPage;
    int startIndex;
}
