/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

/**
 * An off-ramp: it sends the messages that its mapper made from ESB messages.
 */
public interface IDataSink
{
    void init(SFCInitializationContext context) throws XQServiceException, XQMessageException;

    IOffRampMessageMapper getMessageMapper();

    void addFaultInfo(XQMessage faultMessage, IConnectionContext connection, XQServiceException e)
            throws XQMessageException;

    void consume(IConnectionContext connection, Object[] messages, boolean isRetry)
            throws XQMessageException, XQServiceException, InvalidConnectionException;
}
