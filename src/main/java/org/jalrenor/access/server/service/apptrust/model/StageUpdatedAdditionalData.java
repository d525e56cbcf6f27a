/*
 * Carries the field changes of a stage update, each as a field name with its before and after
 * values, with Lombok generating accessors, equality and builders for both classes.
 */
package org.jalrenor.access.server.service.apptrust.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class StageUpdatedAdditionalData {
    private List<ModifiedField> modifiedFields;

    /**
     * Wraps the one change in a single-element List.of list, which cannot be modified afterwards,
     * so a change set with several fields has to be built with the builder.
     */
    public static StageUpdatedAdditionalData create(String fieldName, String before, String after) {
        ModifiedField fieldChange = ModifiedField.builder()
                .fieldName(fieldName)
                .before(before)
                .after(after)
                .build();

        return StageUpdatedAdditionalData.builder()
                .modifiedFields(List.of(fieldChange))
                .build();

    }

    @Data
    @Builder
    public static class ModifiedField {
        private String fieldName;
        private String before;
        private String after;
    }
}
