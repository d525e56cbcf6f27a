/*
 * Checks whether a resource is covered by a scoped pattern: "*" covers everything, an exact match
 * counts, and otherwise both must be "left@right" pairs whose parts each are equal or wildcarded.
 */
package org.jalrenor.access.server.service.auth;

public class ResourceMatcher {
    private ResourceMatcher() {
    }

    public static boolean matches(String resource, String scopedResource) {
        if ("*".equals(scopedResource)) {
            return true;
        }
        if (scopedResource.equals(resource)) {
            return true;
        }

        // Exactly one "@" is required, so "a@b@c" gives three parts and fails.
        final String[] resourceParts = resource.split("@");
        if (resourceParts.length != 2) {
            return false;
        }
        final String[] scopedResourceParts = scopedResource.split("@");
        if (scopedResourceParts.length != 2) {
            return false;
        }
        // For example, "db@users" against "*@users" is true.
        return partsMatch(resourceParts[0], scopedResourceParts[0])
                && partsMatch(resourceParts[1], scopedResourceParts[1]);
    }

    private static boolean partsMatch(String resourcePart, String scopedResourcePart) {
        return "*".equals(scopedResourcePart) || scopedResourcePart.equals(resourcePart);
    }
}
