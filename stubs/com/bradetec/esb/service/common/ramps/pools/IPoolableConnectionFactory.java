/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps.pools;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

/**
 * Makes and destroys the connections of a pool; connections with equal keys share a pool.
 */
public interface IPoolableConnectionFactory
{
    IConnectionContext createConnection(SFCInitializationContext context) throws XQMessageException, XQServiceException;

    void destroyConnection(IConnectionContext connection, boolean status);

    Object getPoolingKey();
}
