/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.xq.XQMessage;

/**
 * Maps the messages that an on-ramp received to ESB messages.
 */
public interface IOnRampMessageMapper
{
    XQMessage[] mapForOnramp(Object[] sources, IConnectionContext connection, SFCInitializationContext context,
            XQMessage retainedMessage, int maxNumberOfMessages) throws MappingException, InvalidConnectionException;
}
