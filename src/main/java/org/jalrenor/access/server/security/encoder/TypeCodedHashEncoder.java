/*
 * Stores every new hash as 'type$hash' using the default encoder and sends matching to whichever
 * encoder the stored prefix names. The constructor keeps only encoders whose isSupported is true,
 * keyed by their type tag, and picks 'pdkdf2' as the default in FIPS mode and 'argon' otherwise.
 * parseHashedPassword splits off the prefix and is shared by matches, isDefaultHashing and
 * isEncodingTypeSupported, which differ in whether an unknown or missing prefix throws or yields
 * false. upgradeEncoding flags hashes made by a non-default encoder so callers can rehash them.
 */
package org.jalrenor.access.server.security.encoder;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.security.util.FipsMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * a hash encoder which handles multiple types of encoding,
 * which can encode new passwords with a default type (based on the provided settings)
 * and support matching multiple types.
 * <p>
 * this allows us to adapt to switching algorithms and notify if a password needs rehashing under older algorithms
 */
@Service
@Primary
public class TypeCodedHashEncoder implements HashEncoderService {
    private final Map<String, AccessEncoder> supportedTypes;

    private final String defaultEncoderType;

    @Autowired
    public TypeCodedHashEncoder(List<AccessEncoder> supportedTypes) {
        // Collectors.toMap throws IllegalStateException if two supported encoders report the same
        // type, so tags must be unique. The map cannot change after construction.
        this.supportedTypes = ImmutableMap.copyOf(
                supportedTypes.stream()
                        .filter(AccessEncoder::isSupported)
                        .collect(Collectors.toMap(AccessEncoder::getSupportedType, Function.identity()))
        );
        this.defaultEncoderType = FipsMode.isFipsModeEnabled() ? "pdkdf2" : "argon";
    }

    @Override
    public String encode(CharSequence rawPassword) {
        if(null == rawPassword || "".contentEquals(rawPassword)) {
            return null;
        }
        // Input that already parses as a supported 'type$hash' string is returned unchanged, so a
        // value that is already hashed is not hashed a second time.
        if(isPasswordEncoded(rawPassword.toString())) { return rawPassword.toString(); }
        // Example: with default 'argon' the result is 'argon$' followed by Spring's Argon2 string,
        // giving 'argon$$argon2id$v=19$m=...', which parseHashedPassword later splits at the first
        // '$' only.
        return defaultEncoderType + "$" + supportedTypes.get(defaultEncoderType).encode(rawPassword);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // Null or empty input on either side gives false before parsing. Any other stored value
        // without a known prefix makes parseHashedPassword throw IllegalArgumentException rather
        // than return false.
        if(null == rawPassword || "".contentEquals(rawPassword) || null == encodedPassword || encodedPassword.isEmpty()) { return false; }
        Optional<Pair<String, String>> parsedPassword = parseHashedPassword(encodedPassword, true);
        return parsedPassword
                .filter(stringStringPair -> supportedTypes.get(stringStringPair.getLeft()).matches(rawPassword, stringStringPair.getRight()))
                .isPresent();
    }

    @Override
    public boolean isDefaultHashing(String encodedPassword) {
        // Blank input yields false. A value without '$' or with an unsupported prefix throws
        // through parseHashedPassword.
        return parseHashedPassword(encodedPassword, true)
                .map(stringStringPair -> stringStringPair.getLeft().equals(defaultEncoderType))
                .orElse(false);
    }

    private Optional<Pair<String, String>> parseHashedPassword(String encodedPassword, boolean doThrow) {
        if( StringUtils.isBlank(encodedPassword) ) {
            return Optional.empty();
        }
        // Limit 2 splits only at the first '$', so the encoder's own '$' separators stay in the
        // second part; for example 'bcrypt$$2a$10$...' yields 'bcrypt' and '$2a$10$...'.
        String[] parts = encodedPassword.split(Pattern.quote("$"), 2);
        if(parts.length < 2) {
            if(doThrow) { throw new IllegalArgumentException("encodedPassword must be in format 'type$hash'"); }
            return Optional.empty();
        }
        if(!supportedTypes.containsKey(parts[0])) {
            if(doThrow) {
                // In FIPS mode ArgonEncoder reports itself unsupported, so 'argon' is absent from
                // the map and the message tells the user the password must be reset.
                if (FipsMode.isFipsModeEnabled() && parts[0].equals("argon")) {
                    throw new IllegalArgumentException("encodedPassword contains type '" + parts[0]
                            + "' which is not supported. Password must be reset after enabling fips mode");
                }
                throw new IllegalArgumentException("encodedPassword contains type '" + parts[0] + "' which is not supported");
            } else {
                return Optional.empty();
            }
        }
        return Optional.of(Pair.of(parts[0], parts[1]));
    }

    @Override
    public boolean isEncodingTypeSupported(String encodedPassword) {
      if(StringUtils.isBlank(encodedPassword)) {
        // A blank stored value counts as supported, so an empty password is not reported as an
        // unknown encoding.
        return true;
      }
      // With doThrow false, a missing '$' or an unknown prefix yields an empty result and
      // therefore false.
      return parseHashedPassword(encodedPassword, false)
          .map(p -> supportedTypes.containsKey(p.getLeft()))
          .orElse(false);
    }

    private boolean isPasswordEncoded(String password) {
        // encode uses this to spot input that is already a type-prefixed hash.
        return StringUtils.isNotBlank(password) && this.isEncodingTypeSupported(password);
    }

    /**
     * Returns true if password is not encoded with the default encoder
     */
    public boolean upgradeEncoding(String encodedPassword) {
        // Blank input gives true, while a malformed or unsupported value throws from
        // parseHashedPassword.
        return !isDefaultHashing(encodedPassword);
    }
}
