package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Value;

import org.jalrenor.access.server.model.User;

/**
 * A page of SCIM users (a list response).
 */
@Value
public class ScimUsersModel {
    List<User> resources;
    int totalResults;
    int itemsPerPage;
    int startIndex;
}
