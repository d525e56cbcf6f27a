/*
 * Copies the token fields, including the id, unchanged between model and database form in both
 * directions, and returns null for a null source. Each direction ends with BaseMapper.validate on
 * the new object. A property added to either class is not carried across unless it is copied here.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.service.mapper.BaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenMapperImpl implements TokenMapper {

    @Autowired
    private BaseMapper baseMapper;

    @Override
    public DbToken tokenToDbToken(Token source) {
        if (source == null) {
            return null;
        }

        DbToken dbToken = new DbToken();

        // Times and the refresh token pass through without conversion, so each setter must accept
        // exactly the type its getter returns.
        dbToken.setId(source.getId());
        dbToken.setSubject(source.getSubject());
        dbToken.setOwner(source.getOwner());
        dbToken.setCreated(source.getCreated());
        dbToken.setExpiry(source.getExpiry());
        dbToken.setRefreshToken(source.getRefreshToken());

        baseMapper.validate(dbToken);
        return dbToken;
    }

    @Override
    public TokenImpl dbTokenToToken(DbToken source) {
        if (source == null) {
            return null;
        }

        TokenImpl tokenImpl = new TokenImpl();

        // The id comes from the database row itself, not from any caller argument.
        tokenImpl.setId(source.getId());
        tokenImpl.setSubject(source.getSubject());
        tokenImpl.setOwner(source.getOwner());
        tokenImpl.setCreated(source.getCreated());
        tokenImpl.setExpiry(source.getExpiry());
        tokenImpl.setRefreshToken(source.getRefreshToken());

        baseMapper.validate(tokenImpl);
        return tokenImpl;
    }
}
