/*
 * Decides whether an incoming project-resource share request differs enough from the stored entity
 * to need share processing, and builds the entity to upsert. needsShareProcessing compares
 * share-with-all, the set of target projects and an explicit read-only request against the
 * existing entity. prepareShareEntityForUpsert resolves two flags in turn, read-only first and
 * share-with-all second. Each flag goes through a tri-state target in which null means keep what
 * the existing entity had.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.SharePermissions;

public final class ProjectResourceShareUtils {

    private ProjectResourceShareUtils() {
    }

    public static boolean needsShareProcessing(ProjectResourceEntity incoming, ProjectResourceEntity existing) {
        // With nothing stored, processing is needed only if the request shares somewhere or asks
        // for read-only.
        if (existing == null) {
            return hasShareTopology(incoming)
                    || hasExplicitReadOnlyEnable(incoming);
        }
        if (incoming.isSharedWithAllProjects() && !existing.isSharedWithAllProjects()) {
            return true;
        }
        // A null target set compares equal to an empty one, so an empty set against null counts as
        // unchanged.
        if (hasShareTopology(incoming) && !normalizedShareTargets(incoming).equals(normalizedShareTargets(existing))) {
            return true;
        }
        // When share-all was not newly turned on and the targets match, only an explicit read-only
        // change triggers processing.
        return hasExplicitReadOnlyChangeWhenTopologyUnchanged(incoming, existing);
    }

    public static ProjectResourceEntity prepareShareEntityForUpsert(ProjectResourceEntity incoming, ProjectResourceEntity existing) {
        // A new entity is upserted as given, because the preserving logic below needs existing
        // values to fall back on.
        if (existing == null) {
            return incoming;
        }

        ProjectResourceEntity prepared = preserveBooleanField(
                incoming,
                existing.isSharedReadOnly(),
                () -> resolveReadOnlyTarget(incoming, true),
                ProjectResourceEntity::isSharedReadOnly,
                ProjectResourceShareUtils::withReadOnlyShareFlag);

        // The share-all pass works on the entity already adjusted for read-only, so both changes
        // end up in one result.
        return preserveBooleanField(
                prepared,
                existing.isSharedWithAllProjects(),
                () -> resolveAutoShareTarget(prepared, existing.isSharedWithAllProjects(), true),
                ProjectResourceEntity::isSharedWithAllProjects,
                (e, v) -> e.toBuilder().sharedWithAllProjects(v).build());
    }

    private static ProjectResourceEntity withReadOnlyShareFlag(ProjectResourceEntity entity, boolean readOnly) {
        return entity.toBuilder().sharePermissions(readOnly ? SharePermissions.READ_ONLY : SharePermissions.READ_WRITE).build();
    }

    /**
     * Explicit sharePermissions take precedence over the isSharedReadOnly boolean.
     * READ_ONLY_PROXIED counts as not read-only; PRESERVE_PERMISSIONS, or no setting with
     * preserveUnsetReadOnly true, returns null, meaning keep the existing value.
     */
    public static Boolean resolveReadOnlyTarget(ProjectResourceEntity incoming, boolean preserveUnsetReadOnly) {
        SharePermissions sharePermissions = incoming.getSharePermissions();
        if (sharePermissions != null) {
            return switch (sharePermissions) {
                case READ_ONLY -> true;
                case READ_WRITE, READ_ONLY_PROXIED -> false;
                case PRESERVE_PERMISSIONS -> null;
            };
        }
        if (incoming.isSharedReadOnly()) {
            return true;
        }
        return preserveUnsetReadOnly ? null : false;
    }

    /**
     * Targeting specific projects turns share-all off. Example: existing share-all with a request
     * naming {p1} yields false; the same request with no targets yields null when
     * preserveUnsetAutoShare is true, keeping share-all.
     */
    public static Boolean resolveAutoShareTarget(ProjectResourceEntity incoming,
                                    boolean existingAutoShare,
                                    boolean preserveUnsetAutoShare) {
        if (incoming.isSharedWithAllProjects()) {
            return true;
        }
        if (!existingAutoShare) {
            return false;
        }
        if (hasTargetedShareTopology(incoming)) {
            return false;
        }
        return preserveUnsetAutoShare ? null : false;
    }

    private static ProjectResourceEntity preserveBooleanField(ProjectResourceEntity prepared,
                                                            boolean existingValue,
                                                            Supplier<Boolean> targetSupplier,
                                                            Function<ProjectResourceEntity, Boolean> currentValue,
                                                            BiBooleanEntityUpdater updater) {
        // A non-null target is applied only when it differs from the current value, so unchanged
        // entities are not rebuilt.
        Boolean target = targetSupplier.get();
        if (target != null) {
            if (!target.equals(currentValue.apply(prepared))) {
                return updater.apply(prepared, target);
            }
            return prepared;
        }
        // Without a target the flag is never turned off, and it is set to true only if the
        // existing entity had it. Example: existing read-only, incoming PRESERVE_PERMISSIONS with
        // isSharedReadOnly false, so the updater is called with true.
        if (existingValue && !currentValue.apply(prepared)) {
            return updater.apply(prepared, true);
        }
        return prepared;
    }

    @FunctionalInterface
    private interface BiBooleanEntityUpdater {
        ProjectResourceEntity apply(ProjectResourceEntity entity, boolean value);
    }

    private static boolean hasShareTopology(ProjectResourceEntity resource) {
        return resource.isSharedWithAllProjects()
                || (resource.getSharedWithProjects() != null && !resource.getSharedWithProjects().isEmpty());
    }

    private static Set<String> normalizedShareTargets(ProjectResourceEntity resource) {
        return resource.getSharedWithProjects() != null ? resource.getSharedWithProjects() : Set.of();
    }

    private static boolean hasTargetedShareTopology(ProjectResourceEntity incoming) {
        return incoming.getSharedWithProjects() != null && !incoming.getSharedWithProjects().isEmpty();
    }

    private static boolean hasExplicitReadOnlyEnable(ProjectResourceEntity incoming) {
        return incoming.getSharePermissions() == SharePermissions.READ_ONLY || incoming.isSharedReadOnly();
    }

    private static boolean hasExplicitReadOnlyChangeWhenTopologyUnchanged(ProjectResourceEntity incoming,
                                                                          ProjectResourceEntity existing) {
        SharePermissions sharePermissions = incoming.getSharePermissions();
        // PRESERVE_PERMISSIONS never counts as a change; READ_ONLY and READ_WRITE count only when
        // they differ from the stored read-only state.
        if (sharePermissions == SharePermissions.PRESERVE_PERMISSIONS) {
            return false;
        }
        if (sharePermissions == SharePermissions.READ_ONLY) {
            return !existing.isSharedReadOnly();
        }
        if (sharePermissions == SharePermissions.READ_WRITE) {
            return existing.isSharedReadOnly();
        }
        // With no sharePermissions or READ_ONLY_PROXIED, only turning read-only on through the
        // boolean counts, since the boolean cannot signal turning it off.
        return incoming.isSharedReadOnly() && !existing.isSharedReadOnly();
    }

}
