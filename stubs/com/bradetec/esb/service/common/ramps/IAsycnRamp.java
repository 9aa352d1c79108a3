/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

import com.bradetec.xq.XQDispatchException;

/**
 * The container's side of an on-ramp that receives on its own: it maps and dispatches what arrives,
 * and reconnects when the connection is lost.
 */
public interface IAsycnRamp
{
    void mapAndDispatch(IConnectionContext connection, Object[] messages)
            throws XQDispatchException, InvalidConnectionException;

    void reconnectRequest();
}
