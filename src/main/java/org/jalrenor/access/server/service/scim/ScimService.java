/*
 * Defines the SCIM 2.0 operations behind the provisioning endpoints. It covers paged, filtered
 * listing of users and groups, and creating, reading, replacing and deleting them by user name or
 * group name. Groups can also be changed by PATCH operations, and the discovery documents
 * (schemas, service provider configuration and resource types) are served here too. Results come
 * back either as the server's User and Group models or as the SCIM model classes of the models
 * package.
 */
package org.jalrenor.access.server.service.scim;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.scim.models.FilterKeyEnum;
import org.jalrenor.access.server.service.scim.models.ScimGroupModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupsModel;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.scim.models.ScimResourceTypeModel;
import org.jalrenor.access.server.service.scim.models.ScimServiceProviderConfigModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUsersModel;
import org.jalrenor.access.server.service.user.UserSpec;

/**
 * SCIM 2.0 provisioning of users and groups, and the SCIM discovery documents.
 */
public interface ScimService {

    /**
     * Returns a page model that carries the users together with totalResults, itemsPerPage and
     * startIndex.
     */
    ScimUsersModel getUsersByPagination(String filter, int startIndex, int count);

    ScimGroupsModel getGroupsByPagination(String filter, int startIndex, int count);

    /**
     * ScimUserMapper turns this same model into a UserSpec in the SCIM realm.
     */
    ScimUserCreateModel createUser(ScimUserCreateModel userModel);

    User getUser(String username);

    /**
     * Takes a UserSpec, the form ScimUserMapper.toUserSpec produces from a SCIM user.
     */
    User replace(String username, UserSpec userSpec);

    void deleteUser(String username);

    /**
     * The enum picks which group attribute the key is matched against: display name or external
     * id.
     */
    List<Group> getGroupsByFilterKey(String key, FilterKeyEnum scimFilterKeyEnum);

    Group getGroup(String groupName);

    List<User> getGroupUsers(String groupName);

    void createGroup(GroupSpec groupSpec, Set<ScimGroupModel.ScimGroupUser> users);

    void deleteGroup(String groupName);

    String replaceGroup(String groupName, ScimGroupResponseModel groupModel);

    /**
     * Takes the whole PATCH request, schemas and operations, and returns a Group.
     */
    Group replaceGroupByPatch(String groupName, ScimPatchModel patchModel);

    JsonNode getAllSchemas();

    /**
     * Returns an Optional, so a schema id with no match can come back empty.
     */
    Optional<JsonNode> getSchemaById(String schemaId);

    ScimServiceProviderConfigModel getServiceProviderConfig();

    Set<ScimResourceTypeModel> getResourceTypes(String resourceTypeLocation);
}
