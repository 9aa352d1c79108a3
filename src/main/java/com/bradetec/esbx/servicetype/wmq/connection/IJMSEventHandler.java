package com.bradetec.esbx.servicetype.wmq.connection;

import com.bradetec.esb.service.common.ramps.IConnectionContext;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Interface to be implemented by external JMS Event Handler, that would be invoked in JMS Listener methods. This 
 * JMS implementation would implement the JMS Listeners and calls the corresponding methods in the external
 * JMS Event handler, so that external JMS Event Handler can act as convenient JMS Message Receiver, e.g. JMS Queue
 * or JMS Topic.
 */
public interface IJMSEventHandler {
    
    /**
     * Called after the connection context has already marked itself as failed.
     */
    void onException(JMSException _ex, IConnectionContext _context);
    
    /**
     * Called before the context commits or acknowledges, so throwing here skips both.
     */
    void onMessage(Message _message, IConnectionContext _context);
    
}
