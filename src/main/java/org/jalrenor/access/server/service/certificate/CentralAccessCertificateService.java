/*
 * Fetches the root certificate from a central access server, and only in SaaS mode. The
 * constructor reads the SaaS flag and the serverBypassUrl system setting once.
 * getAccessCentralCertificate returns empty unless both are present; otherwise it GETs bypass URL
 * plus /api/v1/cert/root with the handler's default retries. It then wraps the returned body in
 * PEM certificate markers and parses it. An interrupt, an execution failure, a null body or an
 * unreadable PEM each produce an empty Optional plus a warning log rather than a thrown exception.
 */
package org.jalrenor.access.server.service.certificate;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.entity.ContentType;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.communication.GenericRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.security.file.PemHelper;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CentralAccessCertificateService {

    /**
     * The response body is treated as bare certificate content, and these markers turn it into a
     * PEM block that PemHelper can read.
     */
    private static final String CERTIFICATE_PREFIX = "-----BEGIN CERTIFICATE-----\n";
    private static final String CERTIFICATE_SUFFIX = "\n-----END CERTIFICATE-----";
    private static final String ACCESS_SERVER_BYPASS_URL = "access.serverBypassUrl";
    private static final String ROOT_CRT_ENDPOINT = "/api/v1/cert/root";

    private final GenericRestCommunicationHandler genericRestCommunicationHandler;
    private final boolean isSaas;
    private final Optional<String> accessServerBypassUrl;

    public CentralAccessCertificateService(
            AccessHome accessHome,
            GenericRestCommunicationHandler genericRestCommunicationHandler,
            SystemConfiguration systemConfiguration) {
        this.genericRestCommunicationHandler = genericRestCommunicationHandler;
        this.isSaas = systemConfiguration.getIsSaas();
        // The URL is read only here, so a later change to the system setting is not seen by this
        // instance.
        this.accessServerBypassUrl = accessHome.getSysConf().get(ACCESS_SERVER_BYPASS_URL);
        // A missing URL is warned about once at construction; each later call that hits the same
        // case logs only at debug level.
        if (isSaas && accessServerBypassUrl.isEmpty()) {
            log.warn("serverBypassUrl is missing, unable to retrieve root certificate from central access");
        }
    }

    public Optional<Certificate> getAccessCentralCertificate() {
        if (!isSaas) {
            log.debug("Skipping root certificate retrieval from central access");
            return Optional.empty();
        }
        if (accessServerBypassUrl.isEmpty()) {
            log.debug("serverBypassUrl is missing, unable to retrieve root certificate from central access");
            return Optional.empty();
        }
        // Plain string concatenation is used, so a bypass URL ending in "/" yields a double slash
        // before api.
        String fullUrl = accessServerBypassUrl.get() + ROOT_CRT_ENDPOINT;
        Optional<String> rootCert = getRootCertFromCentralAccess(fullUrl);
        if (rootCert.isEmpty()) {
            return Optional.empty();
        }
        return formatRootCertificate(rootCert.get());
    }

    private Optional<String> getRootCertFromCentralAccess(String rootCertUrl) {
        RestRequest.Builder request = RestRequest.get(rootCertUrl)
                .contentType(ContentType.APPLICATION_JSON.getMimeType());
        CompletableFuture<RestResponse> future = ExecutionUtils.retry(
                genericRestCommunicationHandler.getCallRestOnServerFunction(request.build(), rootCertUrl),
                genericRestCommunicationHandler.getDefaultRetryOptions());
        try {
            // get() blocks the calling thread until the retried request finishes or fails.
            RestResponse restResponse = future.get();
            String body = restResponse.getBody();
            // Any non-null body is taken as the certificate without checking the status code; only
            // a null body is treated as an empty response.
            if (body != null) {
                return Optional.of(body);
            }
            log.warn("Got empty response from central access, with status {}", restResponse.getStatusCode());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up the call stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            log.warn("Interrupted while trying to get root cert from Central access", e);
        } catch (ExecutionException e) {
            log.warn("Unable to get root cert from central access", e);
        }
        return Optional.empty();
    }

    private static Optional<Certificate> formatRootCertificate(String rootCert) {
        try {
            // For example, a body "MIIB..." becomes the prefix, then "MIIB...", then a newline and
            // the END CERTIFICATE line before parsing.
            Certificate rootCertificate = PemHelper.readCertificate(CERTIFICATE_PREFIX + rootCert + CERTIFICATE_SUFFIX);
            return Optional.of(rootCertificate);
        } catch (IOException e) {
            log.warn("Unable to read root certificate from central access", e);
            return Optional.empty();
        }
    }
}
