/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

/**
 * Thrown when a connection can no longer be used and has to be replaced.
 */
public class InvalidConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidConnectionException(String message)
    {
        super(message);
    }

    public InvalidConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
