/*
 * Converts locks between DbLock and LockEntity field by field through their builders, copying lock
 * name, owner and modified time in both directions.
 */
package org.jalrenor.access.server.service.lock;

import org.jalrenor.access.server.db.entity.DbLock;
import org.springframework.stereotype.Component;

@Component
public class DistributedLockMapperImpl implements DistributedLockMapper {

    @Override
    public LockEntity toEntity(DbLock dbLock) {
        // A null input yields null, not an empty lock.
        if ( dbLock == null ) {
            return null;
        }

        LockEntity.LockEntityBuilder lockEntity = LockEntity.builder();

        // Name and owner are set only when non-null, so a null leaves the builder's default in
        // place.
        if ( dbLock.getLockName() != null ) {
            lockEntity.lockName( dbLock.getLockName() );
        }
        if ( dbLock.getOwner() != null ) {
            lockEntity.owner( dbLock.getOwner() );
        }
        // Modified is copied without any null check.
        lockEntity.modified( dbLock.getModified() );

        return lockEntity.build();
    }

    @Override
    public DbLock toDbLock(LockEntity lockEntity) {
        if ( lockEntity == null ) {
            return null;
        }

        DbLock.DbLockBuilder dbLock = DbLock.builder();

        if ( lockEntity.getLockName() != null ) {
            dbLock.lockName( lockEntity.getLockName() );
        }
        if ( lockEntity.getOwner() != null ) {
            dbLock.owner( lockEntity.getOwner() );
        }
        dbLock.modified( lockEntity.getModified() );

        return dbLock.build();
    }
}
