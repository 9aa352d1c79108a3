/*
 * Stand-in for the ESB container's API, which the container hands to this service type; the
 * container itself is not rebuilt here.
 */
package com.bradetec.esb.service.common.ramps;

/**
 * Thrown when no message arrives in the time that a poll allows.
 */
public class TimeoutException extends Exception
{
    private static final long serialVersionUID = 1L;
}
