/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

/**
 * Thrown when a message cannot be mapped between the ESB and the connection.
 */
public class MappingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MappingException(Throwable cause)
    {
        super(cause);
    }
}
