/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.xq;

/**
 * Thrown when a mapped message cannot be dispatched into the ESB.
 */
public class XQDispatchException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XQDispatchException(Throwable cause)
    {
        super(cause);
    }
}
