package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PipelinesPermissionCustomData;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;

public class PipeSourceConverter extends LegacyPermissionConverterByType {
    @Override
    public String getConverterType() {
        // Locale.ROOT keeps the lowercase key the same whatever the JVM's default locale is.
        return ResourceType.PIPELINE_SOURCE.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream().
                flatMap(this::getPermissionWithTarget)
                .collect(Collectors.toSet());
    }

    private Stream<PermissionWithTarget> getPermissionWithTarget(LegacyPermission curPerm) {
        // One builder serves every target of this permission; each element sets all three fields
        // again before build, so no value carries over from the previous target.
        PermissionWithTarget.PermissionWithTargetBuilder permissionWithTargetBuilder = PermissionWithTarget.builder();
        TargetPatterns.TargetPatternsBuilder targetPatternsBuilder = TargetPatterns.builder();
        // Stays empty when the custom data is blank, so such a permission yields no records at
        // all.
        Stream<String> targetNamesStream = Stream.of();
        if (Strings.isNotBlank(curPerm.getCustomData())) {
            PipelinesPermissionCustomData permCustomData = CustomDataWithProjectKeyConverter.validateAndGetCustomData(curPerm.getCustomData(), curPerm);
            // This is the csvToSet of the service.converter.permission package, not the helper in
            // this package.
            Set<String> includePatterns = org.jalrenor.access.server.service.converter.permission.PipePermissionUtils
                    .csvToSet(permCustomData.getIncludePattern());
            targetPatternsBuilder.includePatterns(includePatterns);
            targetPatternsBuilder.excludePatterns(org.jalrenor.access.server.service.converter.permission.PipePermissionUtils
                    .csvToSet(permCustomData.getExcludePattern()));

            targetNamesStream = includePatterns.stream()
                    .filter(StringUtils::isNotBlank)
                    .map(this::removeAsterixIfExist)
                    .map(t -> t.equals("**") ? "*" : t);

            if (Strings.isNotBlank(permCustomData.getProjectKey())) {
                // With project key "proj", "repo" becomes "repo@proj".
                targetNamesStream = targetNamesStream.map(t -> t.concat("@" + permCustomData.getProjectKey()));
            }
        }
        return targetNamesStream
                .map(t -> permissionWithTargetBuilder.targetName(t)
                        .targetPatterns(targetPatternsBuilder.build())
                        .permission(LegacyPermission.buildFrom(curPerm).build())
                        .build()
                );
    }

    private String removeAsterixIfExist(String str) {
        if (str.endsWith("/**")) {
            return str.substring(0, str.lastIndexOf("/**"));
        }
        return str;
    }
}
