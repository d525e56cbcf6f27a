package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.beans.ConstructorProperties;

import lombok.Generated;

import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

public final class FederationEventImpl implements FederationEvent {
    private final Long id;
    private final long created;
    private final long messageTime;
    private final FederationEntityType messageType;
    private final FederationChangeType messageChangeType;
    private final String messageData;

    @Generated
    public static Builder builder() {
        return new Builder();
    }

    @Generated
    public Builder toBuilder() {
        return new Builder().id(id).created(created).messageTime(messageTime).messageType(messageType)
                .messageChangeType(messageChangeType).messageData(messageData);
    }

    @Override
    @Generated
    public Long getId() {
        return id;
    }

    @Override
    @Generated
    public long getCreated() {
        return created;
    }

    @Override
    @Generated
    public long getMessageTime() {
        return messageTime;
    }

    @Override
    @Generated
    public FederationEntityType getMessageType() {
        return messageType;
    }

    @Override
    @Generated
    public FederationChangeType getMessageChangeType() {
        return messageChangeType;
    }

    @Override
    @Generated
    public String getMessageData() {
        return messageData;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FederationEventImpl other)) {
            return false;
        }
        if (getCreated() != other.getCreated()) {
            return false;
        }
        if (getMessageTime() != other.getMessageTime()) {
            return false;
        }
        Object thisId = getId();
        Object otherId = other.getId();
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
            return false;
        }
        Object thisMessageType = getMessageType();
        Object otherMessageType = other.getMessageType();
        if (thisMessageType == null ? otherMessageType != null : !thisMessageType.equals(otherMessageType)) {
            return false;
        }
        Object thisMessageChangeType = getMessageChangeType();
        Object otherMessageChangeType = other.getMessageChangeType();
        if (thisMessageChangeType == null ? otherMessageChangeType != null
                : !thisMessageChangeType.equals(otherMessageChangeType)) {
            return false;
        }
        Object thisMessageData = getMessageData();
        Object otherMessageData = other.getMessageData();
        if (thisMessageData == null ? otherMessageData != null : !thisMessageData.equals(otherMessageData)) {
            return false;
        }
        return true;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long created = getCreated();
        result = result * 59 + (int) (created >>> 32 ^ created);
        long messageTime = getMessageTime();
        result = result * 59 + (int) (messageTime >>> 32 ^ messageTime);
        Object id = getId();
        result = result * 59 + (id == null ? 43 : id.hashCode());
        Object messageType = getMessageType();
        result = result * 59 + (messageType == null ? 43 : messageType.hashCode());
        Object messageChangeType = getMessageChangeType();
        result = result * 59 + (messageChangeType == null ? 43 : messageChangeType.hashCode());
        Object messageData = getMessageData();
        result = result * 59 + (messageData == null ? 43 : messageData.hashCode());
        return result;
    }

    @Override
    @Generated
    public String toString() {
        return "FederationEventImpl(id=" + getId() + ", created=" + getCreated() + ", messageTime=" + getMessageTime()
                + ", messageType=" + getMessageType() + ", messageChangeType=" + getMessageChangeType()
                + ", messageData=" + getMessageData() + ")";
    }

    @ConstructorProperties({"id", "created", "messageTime", "messageType", "messageChangeType", "messageData"})
    @JsonCreator
    @Generated
    private FederationEventImpl(final Long id, final long created, final long messageTime,
            final FederationEntityType messageType, final FederationChangeType messageChangeType,
            final String messageData) {
        this.id = id;
        this.created = created;
        this.messageTime = messageTime;
        this.messageType = messageType;
        this.messageChangeType = messageChangeType;
        this.messageData = messageData;
    }

    @Generated
    public static class Builder {
        @Generated
        private Long id;
        @Generated
        private long created;
        @Generated
        private long messageTime;
        @Generated
        private FederationEntityType messageType;
        @Generated
        private FederationChangeType messageChangeType;
        @Generated
        private String messageData;

        @Generated
        Builder() {}

        @Generated
        public Builder id(final Long id) {
            this.id = id;
            return this;
        }

        @Generated
        public Builder created(final long created) {
            this.created = created;
            return this;
        }

        @Generated
        public Builder messageTime(final long messageTime) {
            this.messageTime = messageTime;
            return this;
        }

        @Generated
        public Builder messageType(final FederationEntityType messageType) {
            this.messageType = messageType;
            return this;
        }

        @Generated
        public Builder messageChangeType(final FederationChangeType messageChangeType) {
            this.messageChangeType = messageChangeType;
            return this;
        }

        @Generated
        public Builder messageData(final String messageData) {
            this.messageData = messageData;
            return this;
        }

        @Generated
        public FederationEventImpl build() {
            return new FederationEventImpl(id, created, messageTime, messageType, messageChangeType, messageData);
        }

        @Override
        @Generated
        public String toString() {
            return "FederationEventImpl.Builder(id=" + id + ", created=" + created + ", messageTime=" + messageTime
                    + ", messageType=" + messageType + ", messageChangeType=" + messageChangeType + ", messageData="
                    + messageData + ")";
        }
    }
}
