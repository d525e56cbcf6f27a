package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Generated;

import org.jalrenor.access.server.service.entity.BuilderUtils;

public final class EndpointImpl implements ServiceNode.Endpoint {
    private final int port;
    private final boolean secure;
    private final List<String> paths;

    public static Builder buildFrom(ServiceNode.Endpoint other) {
        return BuilderUtils.castTo(other, EndpointImpl.class).toBuilder();
    }

    @Generated
    public static Builder builder() {
        return new Builder();
    }

    @Generated
    public Builder toBuilder() {
        return new Builder().port(port).secure(secure).paths(paths);
    }

    @Override
    @Generated
    public int getPort() {
        return port;
    }

    @Override
    @Generated
    public boolean isSecure() {
        return secure;
    }

    @Override
    @Generated
    public List<String> getPaths() {
        return paths;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EndpointImpl other)) {
            return false;
        }
        if (getPort() != other.getPort()) {
            return false;
        }
        if (isSecure() != other.isSecure()) {
            return false;
        }
        Object thisPaths = getPaths();
        Object otherPaths = other.getPaths();
        if (thisPaths == null ? otherPaths != null : !thisPaths.equals(otherPaths)) {
            return false;
        }
        return true;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + getPort();
        result = result * 59 + (isSecure() ? 79 : 97);
        Object paths = getPaths();
        result = result * 59 + (paths == null ? 43 : paths.hashCode());
        return result;
    }

    @Override
    @Generated
    public String toString() {
        return "EndpointImpl(port=" + getPort() + ", secure=" + isSecure() + ", paths=" + getPaths() + ")";
    }

    @ConstructorProperties({"port", "secure", "paths"})
    @JsonCreator
    @Generated
    public EndpointImpl(final int port, final boolean secure, final List<String> paths) {
        this.port = port;
        this.secure = secure;
        this.paths = paths;
    }

    @Generated
    public static class Builder {
        @Generated
        private int port;
        @Generated
        private boolean secure;
        @Generated
        private List<String> paths;

        @Generated
        Builder() {}

        @Generated
        public Builder port(final int port) {
            this.port = port;
            return this;
        }

        @Generated
        public Builder secure(final boolean secure) {
            this.secure = secure;
            return this;
        }

        @Generated
        public Builder paths(final List<String> paths) {
            this.paths = paths;
            return this;
        }

        @Generated
        public EndpointImpl build() {
            return new EndpointImpl(port, secure, paths);
        }

        @Override
        @Generated
        public String toString() {
            return "EndpointImpl.Builder(port=" + port + ", secure=" + secure + ", paths=" + paths + ")";
        }
    }
}
