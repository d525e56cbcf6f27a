/*
 * Wraps a lifecycle stage-order change as a one-entry list of modified fields, used as an activity
 * log record's additional data. create builds a single ModifiedField named "stages_order" from the
 * before, after, added and removed collections and puts it in a list.
 */
package org.jalrenor.access.server.service.apptrust.model;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LifecycleUpdatedAdditionalData {

    private List<ModifiedField> modifiedFields;

    public static LifecycleUpdatedAdditionalData create(Collection<String> beforeList, Collection<String> afterList,
                                                        Collection<String> addedItems, Collection<String> removedItems) {

        ModifiedField listChange = ModifiedField.builder()
            .fieldName("stages_order")
            .before(beforeList)
            .after(afterList)
            .added(addedItems)
            .removed(removedItems)
            .build();

        // List.of gives an unmodifiable list and rejects null elements; here its one element is
        // always the field just built.
        return LifecycleUpdatedAdditionalData.builder()
            .modifiedFields(List.of(listChange))
            .build();
    }

    @Data
    @Builder
    public static class ModifiedField {
        private String fieldName;
        private Collection<String> before;
        private Collection<String> after;
        private Collection<String> added;
        private Collection<String> removed;
    }
}
