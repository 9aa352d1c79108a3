/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

/**
 * A connection that the container activates before use and deactivates afterwards.
 */
public interface IConnectionContext
{
    void activate() throws XQMessageException, XQServiceException, InvalidConnectionException;

    void deactivate(boolean destroy);
}
