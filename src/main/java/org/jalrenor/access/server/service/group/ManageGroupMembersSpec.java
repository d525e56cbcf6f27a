/*
 * Mutable holder of a group name and the users to add and remove. It is filled through fluent
 * setters that each return this, so calls chain, as SpecGroupMapperImpl does.
 */
package org.jalrenor.access.server.service.group;

import java.util.Collection;

/**
 * The users to add to a group and to remove from it.
 */
public class ManageGroupMembersSpec {
    /**
     * Each field stays null until its setter runs; nothing has a default.
     */
    private String groupName;
    private Collection<String> usersToAdd;
    private Collection<String> usersToRemove;

    public ManageGroupMembersSpec groupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    /**
     * Stores the caller's collection reference as given, with no copy, so later changes to that
     * collection show through here.
     */
    public ManageGroupMembersSpec usersToAdd(Collection<String> usersToAdd) {
        this.usersToAdd = usersToAdd;
        return this;
    }

    public ManageGroupMembersSpec usersToRemove(Collection<String> usersToRemove) {
        this.usersToRemove = usersToRemove;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public Collection<String> getUsersToAdd() {
        return usersToAdd;
    }

    public Collection<String> getUsersToRemove() {
        return usersToRemove;
    }
}
