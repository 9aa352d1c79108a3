/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.xq;

/**
 * Makes the empty ESB messages that an on-ramp fills.
 */
public class XQMessageFactory
{
    public XQMessage createMessage()
    {
        return new XQMessage();
    }
}
