/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common;

import com.bradetec.xq.XQMessageFactory;

/**
 * What the container hands a service when it starts it: its parameters and a message factory.
 */
public class SFCInitializationContext
{
    private final SFCParameters parameters_;
    private final XQMessageFactory messageFactory_ = new XQMessageFactory();

    public SFCInitializationContext(SFCParameters parameters)
    {
        parameters_ = parameters;
    }

    public SFCParameters getParameters()
    {
        return parameters_;
    }

    public XQMessageFactory getMessageFactory()
    {
        return messageFactory_;
    }
}
