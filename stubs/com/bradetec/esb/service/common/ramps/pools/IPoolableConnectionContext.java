/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps.pools;

import com.bradetec.esb.service.common.ramps.IConnectionContext;

/**
 * A connection that a pool can check before it hands it out again.
 */
public interface IPoolableConnectionContext extends IConnectionContext
{
    boolean validate();
}
