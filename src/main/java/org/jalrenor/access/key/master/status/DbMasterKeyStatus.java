/*
 * Immutable record of a master key's status: the key id, a status value, the id of the node that
 * set it, and an expiry number, all fixed at construction. Equality and hashing use all four
 * fields, so two records with the same values compare equal and can share a hash-based collection
 * slot.
 */
package org.jalrenor.access.key.master.status;

import javax.annotation.concurrent.Immutable;

/**
 * The annotation does not enforce anything; immutability rests on the final class, the final
 * fields and the lack of setters.
 */
@Immutable
public final class DbMasterKeyStatus {
    private final String kid;
    private final DbMasterKeyStatusEnum status;
    private final String setByNodeId;
    /**
     * Stored as given; the constructor does no range check, so zero or negative values are kept.
     */
    private final long expires;

    public DbMasterKeyStatus(String kid, DbMasterKeyStatusEnum status, String setByNodeId, long expires) {
        this.kid = kid;
        this.status = status;
        this.setByNodeId = setByNodeId;
        this.expires = expires;
    }

    public String getKid() {
        return this.kid;
    }

    public DbMasterKeyStatusEnum getStatus() {
        return this.status;
    }

    public String getSetByNodeId() {
        return this.setByNodeId;
    }

    public long getExpires() {
        return this.expires;
    }

    @Override
    public boolean equals(final Object o) {
        // The identity check returns early; because the class is final, the instanceof test below
        // also rejects subclasses, which keeps equals symmetric.
        if (o == this) return true;
        if (!(o instanceof DbMasterKeyStatus)) return false;
        final DbMasterKeyStatus other = (DbMasterKeyStatus) o;
        {
            final Object this$kid = this.getKid();
            final Object other$kid = other.getKid();
            // Null-safe comparison: two null ids count as equal, and a null id never equals a
            // non-null one.
            if (this$kid == null ? other$kid != null : !this$kid.equals(other$kid)) return false;
        }
        {
            final Object this$status = this.getStatus();
            final Object other$status = other.getStatus();
            if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        }
        {
            final Object this$setByNodeId = this.getSetByNodeId();
            final Object other$setByNodeId = other.getSetByNodeId();
            if (this$setByNodeId == null ? other$setByNodeId != null : !this$setByNodeId.equals(other$setByNodeId))
                return false;
        }
        if (this.getExpires() != other.getExpires()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash starts at 1, and for each field in turn it is multiplied by 59 and that field's
        // hash is added; a null field adds 43.
        final int PRIME = 59;
        int result = 1;
        final Object $kid = this.getKid();
        result = result * PRIME + ($kid == null ? 43 : $kid.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $setByNodeId = this.getSetByNodeId();
        result = result * PRIME + ($setByNodeId == null ? 43 : $setByNodeId.hashCode());
        final long $expires = this.getExpires();
        // The high 32 bits of the long are XORed into the low 32 bits before truncating to int,
        // e.g. expires = 2^32 gives 0x1_0000_0001, which casts to 1.
        result = result * PRIME + (int) ($expires >>> 32 ^ $expires);
        return result;
    }

    @Override
    public String toString() {
        return "DbMasterKeyStatus(kid=" + this.getKid() + ", status=" + this.getStatus() + ", setByNodeId=" + this.getSetByNodeId() + ", expires=" + this.getExpires() + ")";
    }

    /**
     * `on` is the only constant, so a non-null status is always `on`.
     */
    public enum DbMasterKeyStatusEnum {
        on
    }
}
