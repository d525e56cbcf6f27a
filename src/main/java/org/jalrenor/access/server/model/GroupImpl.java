/*
 * Holds one group record as an immutable value, without any project memberships, with Lombok
 * getters, field-wise equality and a generated diff function. Every instance except the empty
 * group goes through the private constructor, which checks the name and turns custom data into a
 * non-null CustomDataImpl. Callers change a group by copying it into a Builder with toBuilder or
 * buildFrom, setting fields and calling build. That yields a new checked instance and leaves the
 * source unchanged.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import jakarta.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * representation of Group entity in database that does NOT have related project memberships loaded.
 */
@Getter
@EqualsAndHashCode
@GenerateDiffFunction
public final class GroupImpl implements Group {
    @Auditable(includeData = true)
    @NonNull
    private final String name;
    @Auditable(includeData = true)
    private final String description;
    @Auditable(includeData = true)
    private final boolean autoJoin;
    @Auditable(includeData = true)
    private final Realm realm;
    @Auditable(includeData = true)
    private final String realmAttributes;
    private final long created;
    private final long modified;
    @Auditable(includeData = true, customData = true)
    private final CustomDataImpl customData;
    private final String externalId;

    /**
     * Both Jackson and Builder.build create instances through this constructor, so deserialized
     * and built groups get the same checks and normalization.
     */
    @JsonCreator
    private GroupImpl(String name, String description, boolean autoJoin, Realm realm, String realmAttributes,
            long created, long modified, CustomData customData, String externalId) {
        // The check runs before any field is set, so a null or blank name fails here with "name is
        // required". For example, builder().description("x").build() with no name throws at this
        // call.
        validate(name);
        this.name = name;
        this.description = description;
        this.autoJoin = autoJoin;
        this.realm = realm;
        this.realmAttributes = realmAttributes;
        this.created = created;
        this.modified = modified;
        // if null then use empty custom data, otherwise convert to CustomDataImpl
        this.customData = customData == null ? CustomDataImpl.emptyCustomData() :
                CustomDataImpl.buildFrom(customData).build();
        this.externalId = externalId;
    }

    /**
     * This constructor skips validate, so it is the only way to get a group whose name is null.
     * Custom data is still set to the empty value, so getCustomData does not return null even
     * here.
     */
    private GroupImpl() {
        this.name = null;
        this.description = null;
        this.autoJoin = false;
        this.realm = null;
        this.realmAttributes = null;
        this.created = 0;
        this.modified = 0;
        this.customData = CustomDataImpl.emptyCustomData();
        this.externalId = null;
    }

    /**
     * Each call returns a new instance, and all of them are equal under the generated equals
     * because every field holds the same default.
     */
    public static GroupImpl emptyGroup() {
        return new GroupImpl();
    }

    private void validate(String name) {
        ArgUtils.requireNonBlank(name, "name is required");
    }

    @Override
    public String toString() {
        // Only the name is printed, so for an emptyGroup instance this returns null.
        return name;
    }

    /**
     * construct new GroupImpl builder initialized with {@code Group}.
     *
     * @param group to construct from
     * @return a GroupImpl builder
     */
    @Nonnull
    public static GroupImpl.Builder buildFrom(@Nonnull Group group) {
        // BuilderUtils.castTo narrows the Group to GroupImpl, and toBuilder then copies every
        // field. Calling build on the result creates a new object and runs validation again.
        return BuilderUtils.castTo(group, GroupImpl.class).toBuilder();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Custom data is handed over already converted. On build it goes through
     * CustomDataImpl.buildFrom again, so the new group gets its own rebuilt custom data.
     */
    public Builder toBuilder() {
        return new Builder().name(name).description(description).autoJoin(autoJoin).realm(realm)
                .realmAttributes(realmAttributes).created(created).modified(modified).customData(customData)
                .externalId(externalId);
    }

    /**
     * Unset fields keep Java defaults: null, false and 0. So builder().name("a").build() gives a
     * group with created and modified equal to 0 and empty custom data.
     */
    public static class Builder {
        private String name;
        private String description;
        private boolean autoJoin;
        private Realm realm;
        private String realmAttributes;
        private long created;
        private long modified;
        private CustomDataImpl customData;
        private String externalId;

        Builder() {
        }

        public Builder name(@NonNull final String name) {
            this.name = name;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        public Builder autoJoin(final boolean autoJoin) {
            this.autoJoin = autoJoin;
            return this;
        }

        public Builder realm(final Realm realm) {
            this.realm = realm;
            return this;
        }

        public Builder realmAttributes(final String realmAttributes) {
            this.realmAttributes = realmAttributes;
            return this;
        }

        public Builder created(final long created) {
            this.created = created;
            return this;
        }

        public Builder modified(final long modified) {
            this.modified = modified;
            return this;
        }

        /**
         * Null is accepted here and becomes empty custom data when build runs.
         */
        public Builder customData(final CustomDataImpl customData) {
            this.customData = customData;
            return this;
        }

        public Builder externalId(final String externalId) {
            this.externalId = externalId;
            return this;
        }

        public GroupImpl build() {
            return new GroupImpl(name, description, autoJoin, realm, realmAttributes, created, modified, customData,
                    externalId);
        }

        @Override
        public String toString() {
            return "GroupImpl.Builder(name=" + name + ", description=" + description + ", autoJoin=" + autoJoin
                    + ", realm=" + realm + ", realmAttributes=" + realmAttributes + ", created=" + created
                    + ", modified=" + modified + ", customData=" + customData + ", externalId=" + externalId + ")";
        }
    }
}
