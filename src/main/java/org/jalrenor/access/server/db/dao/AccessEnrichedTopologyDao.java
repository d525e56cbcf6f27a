package org.jalrenor.access.server.db.dao;

import java.util.List;

import org.jalrenor.access.server.db.entity.DbEnrichedEndpoint;

/**
 * Data access object for returning enriched topology/nodes pair.
 * This is used for returning the full topology information (i.e. router info per endpoint).
 */
public interface AccessEnrichedTopologyDao {

    /**
     * One entry per topology endpoint, together with its node details.
     */
    List<DbEnrichedEndpoint> getTopology();
}
