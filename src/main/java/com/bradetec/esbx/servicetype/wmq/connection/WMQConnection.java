package com.bradetec.esbx.servicetype.wmq.connection;

import com.ibm.mq.jms.MQConnectionFactory;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Logger;

/**
 * Wraps one JMS connection and one session, and acts as its own message and exception listener so
 * it can pass events on and record failures.
 */
public class WMQConnection implements IConnection, MessageListener, ExceptionListener
{
    private static final Logger logger = Logger.getLogger(WMQConnection.class);
    
    /**
     * JMS Connection being managed by this context object
     */
    private Connection connection_;
    
    /**
     * WMQConnectionInfo
     */
    private WMQConnectionInfo connectionInfo_;
    
    /**
     * JMS Session
     */
    private Session session_;
    
    /**
     * External JMS Event Handler
     */
    private IJMSEventHandler extJmsEventHandler_ = null;
    
    /**
     * Connection Error status. During onException, this flag is set to true and this error condition
     * is checked before service instance tries to use this JMS connection context for production/consumption
     */
    private boolean connectionError_ = false;
    
    /**
     * Save the JMS Exception for latter use.
     */
    private JMSException connectionErrorException_ = null;
    
    /**
     * jms queue name from which messages will be received 
     */
    private String receiveDest_;

    private String destType_;
    

	/**
     * Sets up the JMS elements required for creating WMQ JMS Connection
     * @param connectionInfo
     * @param jmsEventHandler
     * @param receiveDestinationName
     */
    public void setConnectionInfo(WMQConnectionInfo connectionInfo, IJMSEventHandler jmsEventHandler,
            String receiveDestinationName, String destType)
    {
        connectionInfo_ = connectionInfo;
        extJmsEventHandler_ = jmsEventHandler;
        receiveDest_ = receiveDestinationName;
        destType_ = destType;
    }

    /**
     * Sets up the JMS elements required for creating WMQ JMS Connection
     */
    public void setConnectionInfo(WMQConnectionInfo connectionInfo) 
    {
        connectionInfo_ = connectionInfo;
    }

    /**
     * Validity is tested by creating and deleting a temporary queue, because a broken connection
     * does not show its session as closed.
     */
    public boolean validate() {
    	if ( null==this.connection_ ) { 
    		return false;
    	}
        // This branch is always true, since the null case has already returned.
        if (null != this.connection_) {
			try {
				// Check connection validity by creating a valid temp-queue
				// needed because for invalid connections the session.isClosed is not returned as true
				TemporaryQueue tq = this.session_.createTemporaryQueue();
				if ( tq == null) {
					return false;
				}
				tq.delete();
				return true;
			} catch (JMSException e) {
				return false;
			}
		} else {
			return false;
		}
	}

    /**
     * Fails right away if onException has flagged the connection. On a JMS failure, also one in
     * creating the session or the consumer, it records the attempt for primary/alternate
     * switching and then throws.
     */
    public void activate() throws XQMessageException, XQServiceException, InvalidConnectionException
    {
    	checkConnection();
    	
        MQConnectionFactory mqConnFactory = connectionInfo_.getConnectionFactory();
       
        try {
            if (connectionInfo_.getWMQUser() != null && mqConnFactory != null) {
                // User is never null after setConnectionProperties, so credentials are always
                // passed, even as empty strings.
                connection_ = mqConnFactory.createConnection(connectionInfo_.getWMQUser(), connectionInfo_.getWMQPassword());
            } else if (mqConnFactory != null) {
                connection_ = mqConnFactory.createConnection();
            }
            // setting exception listener just in case some low level 
            // JMS provider detects connection errors
            connection_.setExceptionListener(this);
            // Clears any earlier failure so checkConnection passes on the next activation.
            this.connectionError_ = false;
            this.connectionErrorException_ = null;

            logger.debug("Successful in establishing connection with " + connectionInfo_.getWMQHost());
            createSession();

            connectionInfo_.setConnectionSuccess(true);
            
            if(connectionInfo_.isConnectionSuccess()){
                // Retry counters are reset only after the session is also created, so a failure
                // during session setup still counts as a failed attempt.
                connectionInfo_.setPriCount(0);    
                connectionInfo_.setAltCount(0);
            }
            

        } catch (JMSException | XQServiceException ex) {
            // The open connection is released. Session and consumer setup wrap their JMS
            // failures; a failure with no JMS cause, such as an unknown acknowledgement mode, is
            // no failed attempt and is thrown as it is.
            deactivate(false);
            if (!(ex instanceof JMSException) && !(ex.getCause() instanceof JMSException)) {
                throw (XQServiceException) ex;
            }
            logger.debug("Error establishing connection, checking for alternate", ex);
            connectionInfo_.setConnectionSuccess(false);
            // This usually throws a "Trying to reconnect" exception before the line below runs.
            checkAlternateConnection();
            throw new XQServiceException(ex);
        }
    }
	
	private void checkConnection() throws InvalidConnectionException {
		if ( this.connectionError_ ) {
			if  (this.connectionErrorException_ == null ) {
				throw new InvalidConnectionException("Connection has problems");
			} else {
				throw new InvalidConnectionException("Connection has problems", this.connectionErrorException_);
			}
		}
	}


	/*
     * Records a failed connection attempt, switching between primary and alternate connection as needed.
     */
    private void checkAlternateConnection() throws XQServiceException, XQMessageException, InvalidConnectionException
    {
        if(!connectionInfo_.isConnectionSuccess())
        {
            connectionInfo_.connectionFailed();
        }
        else
        {
            throw new InvalidConnectionException("Could not create connection to "+this.connectionInfo_.getWMQHost()+" on port "+this.connectionInfo_.getWMQPort());
        }
        
    }
    
    /**
     * The consumer and connection start are set up only when an external handler exists.
     * Producer-only contexts never start the connection, which sending does not need.
     */
    private void createSession() throws XQServiceException, XQMessageException
    {
        try 
        {
            // getJmsAckMode throws if the mode is neither auto nor client, and it sets the
            // client-ack flag read in onMessage.
            session_ = connection_.createSession(connectionInfo_.isJmsTransactedSession(), connectionInfo_.getJmsAckMode());
            
            if (extJmsEventHandler_ != null) {
            	Destination dest = createJMSDestinations(receiveDest_, destType_);
                
                MessageConsumer consumer = createConsumer(dest);
                
                consumer.setMessageListener(this);
                // start JMS connection
                connection_.start();
            }            
        } 
        catch (JMSException ex) 
        {
             throw new XQServiceException("Error in creating session ", ex);
        } 
    }
    
    /**
     * The session is closed before the connection, and both references are nulled even if close
     * fails. That leaves the object ready for activate again.
     */
    public void deactivate(boolean destroy) {
        if (null != session_) {
            try {
                session_.close();
            } catch (JMSException ex1) {
                logger.warn("Error during connection deactivation", ex1);
            }finally{
            	session_ = null;
            }
        }
        
        if (null != connection_) {

            try {
                connection_.close();
            } catch (JMSException ex) {
                logger.warn("Error during connection deactivation", ex);
            }
            finally{
                this.connection_ = null;
                //reset error
                this.connectionError_ = false;
            }
        }
    }

    
    public MessageConsumer createConsumer(Destination destination) throws XQServiceException
    {
        MessageConsumer consumer = null; 
        try 
        {
            consumer = session_.createConsumer(destination);
        } 
        catch (JMSException ex) 
        {
             throw new XQServiceException("Error in creating consumer for "+destination, ex);
        }
        return consumer;
    }
    
    public MessageProducer createProducer(Destination destination) throws XQServiceException
    {
        MessageProducer producer = null; 
        try 
        {
            producer = session_.createProducer(destination);
        } 
        catch (JMSException ex) 
        {
             throw new XQServiceException("Error in creating producer for "+destination, ex);
        }
        return producer;
    }

    /**
     * In a transacted session, each send is committed by itself.
     */
    public void sendMessage(Message message, int deliveryMode, int priority, long timeToLive, MessageProducer producer) throws XQServiceException
    {
        try 
        {
            producer.send(message, deliveryMode, priority, timeToLive);
            if (this.connectionInfo_.isJmsTransactedSession())
            {
                session_.commit();
            }
        } 
        catch (JMSException ex) 
        {
             throw new XQServiceException("Error in sending message " + ex.getMessage(), ex);
        }
       
    }

    public Destination createJMSDestinations(String _destName, String _destType) throws JMSException, XQMessageException, XQServiceException 
    {
        Destination dest = null;
        if (_destName != null && _destName.length() > 0) 
        {
        	// Type matching ignores case. Any other value, including null, is rejected once the
        	// name is non-empty.
        	if ( "Queue".equalsIgnoreCase(_destType) ) 
        	{
	            dest = createQueue(_destName);
        	} 
        	else if ("Topic".equalsIgnoreCase(_destType)) 
        	{
        		dest = createTopic(_destName);
        	}
        	else {
        		throw new XQMessageException("Unrecognized JMS Destination Type:"+_destType);
        	}
        }
        return dest;
    }
    
    public Destination createQueue(String _destName) throws XQMessageException
    {
        try 
        {
            return session_.createQueue(_destName);
        } 
        catch (JMSException ex) 
        {
             throw new XQMessageException("Error in creating queue " + _destName, ex);
        }
    }
    
    public Destination createTopic(String _destName) throws XQServiceException
    {
        try 
        {
            return session_.createTopic(_destName);
        } 
        catch (JMSException ex) 
        {
             throw new XQServiceException("Error in creating queue " + _destName, ex);
        }
    }
    
    
    /**
     * Type null gives a text message. Any string other than the two known types gives null.
     */
    public Object createJmsMessage(String type) throws JMSException {
        Object jmsMessage = null;
        if ( type != null ) {
            if ( type.equals(WMQConstants.JMS_TEXT_MSG_TYPE) ) {
                jmsMessage = session_.createTextMessage();
            }
            if ( type.equals(WMQConstants.JMS_BYTE_MSG_TYPE) ) {
                jmsMessage = session_.createBytesMessage();
            }
        } else { // defaul type of message is text message
            jmsMessage = session_.createTextMessage();
        }
        return jmsMessage;
    }    

    /**
     * Final because the commit and acknowledge that follow must run after the handler for every
     * message.
     */
    public final void onMessage(Message _msg) 
    {
        logger.debug("Message arrived to JMSConnection context " + this.hashCode());
        
        if (extJmsEventHandler_ != null) {
            extJmsEventHandler_.onMessage(_msg, this);
        }
       
        // commit based on whether JMS transactions are used or JMS message is acknowledged by
        // client code, in case of exceptions in onMessage method, we don't rollback
        if (this.connectionInfo_.isJmsTransactedSession()) {
            try {
                this.session_.commit();
            } catch (JMSException e1) {
                logger.error("Error committing transaction", e1);
            }
        } else {
            if (this.connectionInfo_.isClientAcknowledgement()) {
                try {
                    _msg.acknowledge();
                } catch (JMSException e) {
                    logger.error("Error acknowledging message", e);
                }
                
            }
        }
    }

    /**
     * Marks the context as unusable so the next activate fails through checkConnection, then
     * informs the handler.
     */
    public void onException(JMSException _ex) 
    {
        this.connectionError_ = true;
        this.connectionErrorException_ = _ex;
        
        logger.error("Problem with connection in JMSConnection "+ this.hashCode(), _ex);
    	
    	if (this.extJmsEventHandler_ != null) {
    	    this.extJmsEventHandler_.onException(_ex, this);
    	}
    }
}
