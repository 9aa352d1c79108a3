/*
 * Contract for a poolable MQ connection context: callers give it connection settings, then use it
 * to create destinations, producers, consumers and messages and to send messages over its session.
 */
package com.bradetec.esbx.servicetype.wmq.connection;

import com.bradetec.esb.service.common.ramps.pools.IPoolableConnectionContext;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;

public interface IConnection extends IPoolableConnectionContext {
    void setConnectionInfo(WMQConnectionInfo _connectionInfo);
    
    /**
     * The longer form also registers an event handler that receives incoming messages and errors,
     * plus the name and type of the destination to receive from.
     */
    void setConnectionInfo(WMQConnectionInfo _connectionInfo, IJMSEventHandler _jmsEventHandler,
            String _receiveDest, String _destType);

    MessageProducer createProducer(Destination _destination) throws XQServiceException;
    
    MessageConsumer createConsumer(Destination _destination) throws XQServiceException;
    
    void sendMessage(Message _msg, int _deliveryMode, int _priority, long _timeToLive, MessageProducer _producer) throws XQServiceException;
    
    /**
     * In WMQConnection the type must be Queue or Topic, ignoring case; an empty or null name
     * yields null.
     */
    Destination createJMSDestinations(String _destName, String _destType) throws JMSException, XQMessageException, XQServiceException;
    
    Object createJmsMessage(String type) throws JMSException;
    
    Destination createQueue(String _destName) throws XQMessageException;
    
    Destination createTopic(String _destName) throws XQServiceException;

}
