/*
 * Checked exception for the MQ service type that can carry an integer error code besides the usual
 * message and cause.
 */
package com.bradetec.esbx.servicetype.wmq.common;

public class WMQServiceException extends Exception
{
    /**
     * Stays 0 unless one of the two code-taking constructors sets it; getErrorCode returns it
     * unchanged.
     */
    private int errorCode_ = 0;
    
    private static final long serialVersionUID = 1L;
    
    public WMQServiceException(String msg)
    {
        super(msg);
    }

    public WMQServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public WMQServiceException(Throwable cause)
    {
        super(cause);
    }
    
    public WMQServiceException(String msg, int errorCode)
    {
        super(msg);
        
        this.errorCode_ = errorCode;
    }

    public WMQServiceException(String msg, Throwable cause, int errorCode)
    {
        super(msg, cause);
        
        this.errorCode_ = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode_;
    }
}
