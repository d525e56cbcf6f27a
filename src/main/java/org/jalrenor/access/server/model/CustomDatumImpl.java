/*
 * Immutable custom datum that pairs a string value with sensitive and cluster-local flags, built
 * through the builder or either constructor.
 */
package org.jalrenor.access.server.model;

import javax.annotation.concurrent.Immutable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

@Value
@Builder(toBuilder = true, builderClassName = "Builder")
@GenerateDiffFunction
@Immutable
public class CustomDatumImpl implements CustomDatum {
    String value;
    boolean sensitive;
    boolean clusterLocal;

    public CustomDatumImpl(String value, boolean sensitive, boolean clusterLocal) {
        this.value = value;
        this.sensitive = sensitive;
        this.clusterLocal = clusterLocal;
    }

    /**
     * Single-value form: both flags start false, so "x" yields a datum that is neither sensitive
     * nor cluster-local.
     */
    public CustomDatumImpl(String value) {
        this.value = value;
        this.sensitive = Boolean.FALSE;
        this.clusterLocal = Boolean.FALSE;
    }

}
