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
 * An on-ramp: it hands received messages to its ramp, or returns them when polled.
 */
public interface IDataSource
{
    void init(SFCInitializationContext context) throws XQServiceException, XQMessageException;

    IOnRampMessageMapper getMessageMapper();

    void addFaultInfo(XQMessage faultMessage, IConnectionContext connection, XQServiceException e)
            throws XQMessageException;

    Object[] produce(IConnectionContext connection, int maxMessages, long timeout, boolean isRetry)
            throws XQServiceException, XQMessageException, TimeoutException, InvalidConnectionException;

    void setAsyncRamp(IAsycnRamp onramp);
}
