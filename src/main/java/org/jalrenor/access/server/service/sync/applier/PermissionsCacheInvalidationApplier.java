/*
 * Sync applier that invalidates the permission cache. A stale-status recovery event invalidates
 * with a null service id, while a sync change carries the formatted name of one service, which is
 * parsed into a ServiceId before invalidation.
 */
package org.jalrenor.access.server.service.sync.applier;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.service.PermissionStorageService;
import org.jalrenor.access.server.service.sync.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.sync.SyncApplier;
import org.jalrenor.access.server.service.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PermissionsCacheInvalidationApplier implements SyncApplier
{
    private PermissionStorageService permissionStorageService;

    @Autowired
    public PermissionsCacheInvalidationApplier( PermissionStorageService permissionStorageService )
    {
        this.permissionStorageService = permissionStorageService;
    }

    /**
     * The event check runs first because Spring passes the event object itself as data, and that
     * object would otherwise reach the String check and throw.
     */
    @Override
    @EventListener( RecoverFromStaleStatusEvent.class )
    public void applyChange( Object data )
    {

        if ( data instanceof RecoverFromStaleStatusEvent )
        {
            permissionStorageService.invalidateCache( null );
            return;
        }
        // Any other payload type is rejected. A null payload fails both instanceof checks and then
        // throws NullPointerException from data.getClass() while the message is built.
        if ( !(data instanceof String) )
        {
            throw new IllegalArgumentException( "Received data is not a String but a " + data.getClass().getCanonicalName() );
        }

        // Any exception thrown while fromFormattedName parses the string passes up to the caller,
        // and the cache is left untouched.
        permissionStorageService.invalidateCache( ServiceId.fromFormattedName( (String) data ) );
    }

    @Override
    public SyncChangeType getType()
    {
        return SyncChangeType.permissionsCacheInvalidate;
    }
}
