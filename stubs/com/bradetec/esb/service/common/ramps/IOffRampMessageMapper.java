/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.xq.XQMessage;

/**
 * Maps an ESB message to the messages that an off-ramp sends.
 */
public interface IOffRampMessageMapper
{
    Object[] mapForOfframp(XQMessage message, IConnectionContext connection, SFCInitializationContext context)
            throws MappingException, InvalidConnectionException;
}
