/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.xq;

/**
 * Thrown when an ESB message or one of its parts cannot be read or changed.
 */
public class XQMessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XQMessageException(String message)
    {
        super(message);
    }

    public XQMessageException(Throwable cause)
    {
        super(cause);
    }

    public XQMessageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
