/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.xq;

/**
 * Thrown when a service cannot do its work; the exception that caused it is its linked exception.
 */
public class XQServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XQServiceException(String message)
    {
        super(message);
    }

    public XQServiceException(Throwable cause)
    {
        super(cause);
    }

    public XQServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public Throwable getLinkedException()
    {
        return getCause();
    }
}
