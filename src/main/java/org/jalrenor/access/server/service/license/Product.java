/*
 * Holds one product entry of a licence: identity, owner, validity window, signature, free-form
 * properties, and a tier type. Each constant of the tier enum fixes five yes/no answers about what
 * that tier includes.
 */
package org.jalrenor.access.server.service.license;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One licensed product of a {@link License}.
 */
@Value
@Builder
public class Product {
    String id;
    String owner;
    Date validFrom;
    Date expires;
    Type type;
    boolean trial;
    Map<String, String> properties;
    String signature;

    /**
     * Licence tiers. Every paid or trial tier includes Pro; the trial tiers count as Enterprise, and the
     * archive tiers as Enterprise Plus.
     */
    public enum Type {
        OSS(false, false, false, false, false),
        COMMERCIAL(true, false, false, false, false),
        COMMERCIAL_XWE(true, false, false, false, false),
        /**
         * Both archive tiers carry pro, enterprise and enterprisePlus. The trial variant adds only
         * the trial flag.
         */
        ARCHIVE_TRIAL(true, true, true, false, true),
        ARCHIVE(true, true, true, false, false),
        EDGE_TRIAL(true, false, false, true, true),
        EDGE(true, false, false, true, false),
        /**
         * TRIAL and TRIAL_XWE carry only pro and trial, so isEnterprise is false for them, as it
         * is for EDGE_TRIAL.
         */
        TRIAL(true, false, false, false, true),
        TRIAL_XWE(true, false, false, false, true),
        ENTERPRISE(true, true, false, false, false),
        ENTERPRISE_PLUS_TRIAL(true, true, true, false, true),
        ENTERPRISE_PLUS(true, true, true, false, false);

        private final boolean pro;
        private final boolean enterprise;
        private final boolean enterprisePlus;
        private final boolean edge;
        private final boolean trial;

        /**
         * Arguments go in the order pro, enterprise, enterprisePlus, edge, trial. A new constant
         * must follow this order, since all five are plain booleans and a swap still compiles.
         */
        Type(boolean pro, boolean enterprise, boolean enterprisePlus, boolean edge, boolean trial) {
            this.pro = pro;
            this.enterprise = enterprise;
            this.enterprisePlus = enterprisePlus;
            this.edge = edge;
            this.trial = trial;
        }

        public boolean isPro() {
            return pro;
        }

        public boolean isEnterprise() {
            return enterprise;
        }

        public boolean isEnterprisePlus() {
            return enterprisePlus;
        }

        public boolean isEdge() {
            return edge;
        }

        public boolean isTrial() {
            return trial;
        }
    }
}
