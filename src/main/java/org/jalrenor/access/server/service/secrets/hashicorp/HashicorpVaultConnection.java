package org.jalrenor.access.server.service.secrets.hashicorp;

import com.google.common.base.Strings;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.secrets.VaultConnection;
import org.jalrenor.access.server.service.secrets.VaultException;
import org.jalrenor.access.server.service.secrets.VaultTestConnectionResult;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponseSupport;

/**
 * The whole point of this class is to handle the different supported engines (KV1 and KV2) in the cleanest form possible
 */
@Slf4j
public class HashicorpVaultConnection implements VaultConnection {

    private final VaultTemplate vaultTemplate;
    private final Map<String, HashicorpSecretEngineEnum> mounts;
    /**
     * Engine call objects are stateless and shared by every connection. A mount whose engine has
     * no entry here gets a null lookup, and the resulting exception is wrapped by the mapper like
     * any other.
     */
    private static final Map<HashicorpSecretEngineEnum, HashicorpSecretEngineCall> ENGINES = Map.of(
            HashicorpSecretEngineEnum.KV1, new KV1SecretEngine(),
            HashicorpSecretEngineEnum.KV2, new KV2SecretEngine()
    );

    /**
     * Constructor
     * @param template VaultTemplate
     * @param mounts Map of mount path and engine
     */
    public HashicorpVaultConnection(VaultTemplate template, Map<String, HashicorpSecretEngineEnum> mounts) {
        this.vaultTemplate = template;
        this.mounts = mounts;
    }

    @Override
    public Optional<String> get(URI secretUri) {
        String path = secretUri.getPath();

        // Find the mount containing the secret
        // Mount are like "/mountPath/path/to/secret"
        for (var mount : mounts.entrySet()) {
            String mountPath = mount.getKey();
            // Mount keys are expected without leading or trailing slashes. The surrounding slashes
            // stop mount "kv" from matching "/kv2/x". If one mount path is a prefix of another,
            // the first match in the map's iteration order wins.
            if (path.startsWith("/" + mountPath + "/")) {
                try {

                    // Every exception is passed through the mapper, including the
                    // BadSecretUriException an engine throws for a missing fragment. That one
                    // comes out as a generic VaultException wrapping it.
                    return ENGINES.get(mount.getValue()).get(vaultTemplate, mountPath, secretUri);
                } catch (Exception e) {
                    throw HashicorpVaultExceptionMapper.map(e);
                }
            }
        }
        // No mount matched. The configured mounts are listed at debug level to show why.
        log.debug("Cannot find a mount for uri {} : ", secretUri);
        for (var entry : mounts.entrySet()) {
            log.debug("Mount {} : {}", entry.getKey(), entry.getValue());
        }
        throw new VaultException.BadSecretUriException(String.format("Cannot find a mount path for %s", secretUri));
    }

    @Override
    public VaultTestConnectionResult testConnection() {
        try {

            //Make a request on a path that is the champion of access denied to check if the connection is okay and
            // then the token permissions
            vaultTemplate.write("/sys/capabilities-self", Map.of("paths", new String[]{"artifactory-connection-test"}));
            return VaultTestConnectionResult.builder()
                    .message("Connection was successful")
                    .result(VaultTestConnectionResult.VaultTestConnectionResultEnum.SUCCESS)
                    .build();
        } catch (Exception e) {
            return HashicorpVaultExceptionMapper.mapToTestConnectionResult(e);
        }
    }

    /**
     * Functional interface to implement the fetching of data on the Hashicorp API.
     * Implementations are not supposed to handle the exceptions thrown by the API
     */
    private interface HashicorpSecretEngineCall {
        /**
         * The secretUri path always starts with "/" + mountPath + "/", and mountPath has no
         * slashes around it.
         */
        Optional<String> get(VaultTemplate vaultTemplate, String mountPath, URI secretUri);
    }


    /**
     * Will fetch data on the KV1 engine
     * <p>
     * Can throw exceptions of type {@link org.springframework.web.client.HttpClientErrorException} and {@link VaultException}
     */
    @Slf4j
    private static class KV1SecretEngine implements HashicorpSecretEngineCall {

        /**
         * Bean used to retrieve KV1 secrets.
         * The data bean is a direct Map for KV1
         */
        private static class KV1VaultResponse extends HashMap<String, String> {
        }

        @Override
        public Optional<String> get(VaultTemplate vaultTemplate, String mountPath, URI secretUri) {
            log.trace("Fetching {} on mount path {}", secretUri, mountPath);

            // Fragment is needed to get the desired value within the path
            String fragment = secretUri.getFragment();
            // The fragment names the key inside the secret's data map. For example,
            // "/kv/app/db#password" reads kv/app/db and returns its "password" entry.
            if (Strings.isNullOrEmpty(fragment)) {
                throw new VaultException.BadSecretUriException("URI Fragment needed for Hashicorp KV1");
            }

            // KV1 reads the URI path unchanged, leading slash included.
            VaultResponseSupport<KV1VaultResponse> vaultResponse = vaultTemplate.read(secretUri.getPath(),
                    KV1VaultResponse.class);

            // A null response, null data or a missing key all give an empty result rather than an
            // exception.
            if (vaultResponse != null && vaultResponse.getData() != null && vaultResponse.getData().containsKey(fragment)) {
                return Optional.of(vaultResponse.getData().get(fragment));
            }

            log.debug("Unable to find {}", secretUri);
            // This is guarded so the key list is only joined when trace is on. Only key names are
            // logged, never values.
            if (log.isTraceEnabled()) {
                if (vaultResponse == null) {
                    log.trace("Null vault response on {}", secretUri);
                } else if (vaultResponse.getData() == null) {
                    log.trace("Null vault data on {}", secretUri);
                } else if (!vaultResponse.getData().containsKey(fragment)) {
                    log.trace("Key {} not found on {}. Available keys : {} ",
                            fragment,
                            secretUri,
                            String.join(",", vaultResponse.getData().keySet()));
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Will fetch data on the KV2 engine
     * <p>
     * Can throw exceptions of type {@link org.springframework.web.client.HttpClientErrorException} and {@link VaultException}
     */

    private static class KV2SecretEngine implements HashicorpSecretEngineCall {

        /**
         * Bean used to retrieve KV2 secrets.
         * The data bean has a second map called data for KV2
         */
        @Data
        private static class KV2VaultResponse {
            Map<String, String> data;
        }

        @Override
        public Optional<String> get(VaultTemplate vaultTemplate, String mountPath, URI secretUri) {
            // Fragment is needed to get the desired value within the path
            String fragment = secretUri.getFragment();
            if (Strings.isNullOrEmpty(fragment)) {
                throw new VaultException.BadSecretUriException("URI Fragment needed for Hashicorp KV2");
            }

            // For KV2, we have to add /data between the mount path and the secret path
            // ie: /path/secret-name is read as path/data/secret-name
            String secretPath = mountPath + "/data" + secretUri.getPath().substring(mountPath.length() + 1);
            VaultResponseSupport<KV2VaultResponse> vaultResponse = vaultTemplate.read(secretPath, KV2VaultResponse.class);

            // The KV2 payload nests the secret map under an inner "data" field; other sibling
            // fields are not bound.
            if (vaultResponse != null && vaultResponse.getData() != null && vaultResponse.getData().data != null &&
                    vaultResponse.getData().data.containsKey(fragment)) {
                return Optional.of(vaultResponse.getData().data.get(fragment));
            }
            log.debug("Unable to find {}", secretUri);
            if (log.isTraceEnabled()) {
                if (vaultResponse == null) {
                    log.trace("Null vault response on {}", secretUri);
                } else if (vaultResponse.getData() == null) {
                    log.trace("Null vault data on {}", secretUri);
                } else if (vaultResponse.getData().data == null) {
                    log.trace("Null vault data/data on {}", secretUri);
                } else if (!vaultResponse.getData().data.containsKey(fragment)) {
                    log.trace("Key {} not found on {}. Available keys : {} ",
                            fragment,
                            secretUri,
                            String.join(",", vaultResponse.getData().data.keySet()));
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Closes the underlying Rest Template inside the Vault Template
     */
    @Override
    public void close() throws Exception {
        // After this the template cannot be used, so the connection must not be reused.
        vaultTemplate.destroy();
        log.trace("VaultTemplate destroyed");
    }


}
