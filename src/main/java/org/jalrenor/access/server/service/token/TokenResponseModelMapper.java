package org.jalrenor.access.server.service.token;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * This interface is implemented by MapStruct and directs the mapping rules from {@link CreatedSignedToken} to {@link TokenResponseModel}.
 */
@Mapper(
        unmappedTargetPolicy = ReportingPolicy.ERROR,
        config = AccessCentralMapperConfig.class
)
public interface TokenResponseModelMapper {
    // Shared mapper instance for ease of use: TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(...)
    TokenResponseModelMapper MAPPER = Mappers.getMapper(TokenResponseModelMapper.class);

    /**
     * Converts a created signed token to the token response model.
     *
     * @param token the created token to convert
     * @param tokenType the token type
     * @return the converted model object
     */
    @Mappings(
            {
                    // ReportingPolicy.ERROR makes every unmapped target property a build error.
                    // Any property added to TokenResponseModel must be mapped here.
                    @Mapping(target = "accessToken", source = "token.accessToken.tokenValue"),
                    @Mapping(target = "expiresIn", source = "token.tokenSpec.expiresIn"),
                    @Mapping(target = "projectKey", source = "token.token.projectKey"),
                    @Mapping(target = "description", source = "token.token.description"),
                    @Mapping(target = "username", expression = "java(getUsername(token))")
            }
    )
    TokenResponseModel fromCreatedSignedToken(CreatedSignedToken token, String tokenType);

    /**
     * A non-positive or null expiry becomes null, so 0 maps to null and 3600 stays 3600.
     */
    default Long mapExpiresIn(Long expiresIn) {
        return expiresIn != null && expiresIn > 0 ? expiresIn : null;
    }

    /**
     * Falls back to the raw subject when no username can be extracted or extraction throws.
     */
    default String getUsername(CreatedSignedToken token) {
        try {
            return SubjectFQN.tryExtractUsername(token.getAccessToken().getSubject()).orElse(token.getAccessToken().getSubject());
        } catch (Exception e) {
            return token.getAccessToken().getSubject();
        }
    }
}
