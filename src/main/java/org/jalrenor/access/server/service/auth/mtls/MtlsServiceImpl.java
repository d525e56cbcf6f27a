/*
 * Derives a username from a client certificate. The certificate text is parsed as X.509, and the
 * first common name of its subject is matched in full against the configured extraction regex. The
 * first capture group becomes the username. Compiled patterns are cached per tenant, keyed by
 * regex text, and expire five minutes after their last access. Any missing CN, failed match or
 * capture-less regex yields null with a warning rather than an exception.
 */
package org.jalrenor.access.server.service.auth.mtls;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import jakarta.annotation.Nonnull;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.ConfigMtls;
import org.jalrenor.access.server.service.cache.TenantAwareCache;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.storage.StringInputStream;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MtlsServiceImpl implements MtlsService {

	private final InternalConfigurationServicePool configurationServicePool;
	/**
	 * Keyed by the regex string, so a changed configuration regex looks up a new key instead of
	 * needing explicit invalidation.
	 */
	private final TenantAwareCache<String, Pattern> regexPatternCache;

	public MtlsServiceImpl(InternalConfigurationServicePool configurationServicePool,
			MultiTenantService multiTenantService) {
		this.configurationServicePool = configurationServicePool;
		// CacheLoader.from with a supplier ignores the key and compiles whatever regex the
		// configuration holds at load time.
		this.regexPatternCache = new TenantAwareCache<>(multiTenantService, () ->
				CacheBuilder.newBuilder()
						.expireAfterAccess(5, TimeUnit.MINUTES)
						.build(CacheLoader.from(this::toPattern)));
	}

	@Override
	public boolean isEnabled() {
		return getConfig().getEnabled();
	}

	private Pattern toPattern() {
		return Pattern.compile(getConfig().getExtractionRegex());
	}

	@Override
	public String resolveUsername(String certificateString) throws CertificateException,
			UnsupportedEncodingException, ExecutionException {
		X509Certificate certificate = parseCertificate(certificateString);
		X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
		String subjectCN = getCN(x500name);
		if (subjectCN == null) {
			log.warn("Cannot extract username from subject: subject has no common name");
			return null;
		}
		String regex = getConfig().getExtractionRegex();
		// Compiling the pattern is skipped on a cache hit; a syntax error in the configured regex
		// surfaces through this lookup.
		Pattern pattern = regexPatternCache.get(regex, this::toPattern);
		// matches() requires the whole CN to match, not just a substring.
		Matcher matcher = pattern.matcher(subjectCN);
		if (!matcher.matches()) {
			log.warn("Cannot extract username from subject: subject does not match regular expression");
			return null;
		}
		// A regex with no capturing group matches but has nothing to extract. Example: regex
		// user-(\w+) with CN user-alice returns alice.
		if (matcher.groupCount() < 1) {
			log.warn("Cannot extract username from subject: not enough matches");
			return null;
		}
		return matcher.group(1);
	}

	private X509Certificate parseCertificate(String certificateString) throws CertificateException,
			UnsupportedEncodingException {
		// CertificateFactory throws CertificateException when the text is not a parsable X.509
		// certificate.
		return (X509Certificate) CertificateFactory.getInstance("X509")
				.generateCertificate(new StringInputStream(certificateString));
	}

	private String getCN(X500Name x500name) {
		// Only the first CN RDN, and only its first attribute, is used; multi-valued or repeated
		// CNs beyond that are ignored. No CN gives null.
		RDN[] commonNames = x500name.getRDNs(BCStyle.CN);
		return Arrays.stream(commonNames)
				.findFirst()
				.map(RDN::getFirst)
				.map(AttributeTypeAndValue::getValue)
				.map(IETFUtils::valueToString)
				.orElse(null);
	}

	@Override
	@Nonnull
	public ConfigMtls getConfig() {
		return configurationServicePool.getInternalConfigurationService()
				.getConfiguration()
				.getSecurity()
				.getAuthentication()
				.getMtls();
	}

}
