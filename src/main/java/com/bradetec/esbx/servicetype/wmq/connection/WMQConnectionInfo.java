/*
 * Holds the MQ connection settings read from a service's initialization parameters and builds an
 * MQConnectionFactory from whichever of two property sets, primary or alternate, is active. The
 * constructor loads both property files, applies the primary set and the retry and session
 * parameters, then creates the factory. WMQConnection reads the factory, credentials and session
 * options from here. After each failed connect it calls connectionFailed, which counts attempts
 * and, past the limit, swaps the active set through updateConnectionInfo, rebuilding the factory.
 * The counters and success flag are state shared with WMQConnection, which resets them after a
 * successful connect.
 */
package com.bradetec.esbx.servicetype.wmq.connection;

import com.ibm.mq.jms.MQConnectionFactory;
import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.SFCParameters;
import com.bradetec.esbx.servicetype.wmq.common.BeanUtil;
import com.bradetec.esbx.servicetype.wmq.common.WMQConstants;
import com.bradetec.xq.XQServiceException;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;

public class WMQConnectionInfo
{
    private String wmqUser_   = "";
    private String wmqPassword_   = "";
    private int      wmqPort_      = 0;
    private String wmqHost_   = "";
    private String wmqTransportType_ = "";
    private String wmqQueueManager_ = "";
    /**
     * Null rather than empty when no channel is configured, so createConnectionFactory leaves the
     * factory's channel unset.
     */
    private String wmqChannel_ = null;
    /**
     * Raw configured text; getJmsAckMode maps it to a Session constant and throws for any other
     * value.
     */
    private String jmsAckMode_ = "";
    private boolean jmsTransactedSession_ = false;
	private int primaryConnectionMaxAttempts_ = 0;
    private long primaryConnectionRetryInterval_ = 0;
    private int alternateConnectionMaxAttempts_ = 0;
    private long alternateConnectionRetryInterval_ = 0;
    /**
     * Attempt limit and retry interval of the active set; they start as the primary values and
     * updateConnectionInfo replaces them on each swap.
     */
    private int connectionMaxAttempts_ = 0;
    private long connectionRetryInterval_ = 0;
    /**
     * Set true only as a side effect of getJmsAckMode resolving client acknowledgement and never
     * reset, so isClientAcknowledgement reports false until that method has run.
     */
    private boolean clientAck_ = false;
    
    /**
     * Null when the matching reference parameter is blank, which is how hasAltConnectionProperties
     * detects a missing alternate.
     */
    private Properties altConnectionProperties_ = null;
    private Properties priConnectionProperties_ = null;
    /**
     * Keys of the active set other than the seven read explicitly; rebuilt by each
     * setConnectionProperties call.
     */
    private Properties beanConnectionProperties_ = null;
    
    private MQConnectionFactory connectionFactory_ = null;
    
    private static final int PRIMARY_CONNECTION = 0;
    private static final int ALTERNATE_CONNECTION = 1;

	/**
	 * connectionFailed flips this between the two constants.
	 */
	private int activeConnection_ = PRIMARY_CONNECTION;
    /**
     * Failure counters driven by connectionFailed; WMQConnection.activate resets both to 0 after a
     * successful connect.
     */
    private int priCount_ = 0;
    private int altCount_ = 0;

    /**
     * Starts true; WMQConnection.activate sets it false after a failed connect, before calling
     * connectionFailed, and true after a successful one.
     */
    private boolean connectionSuccess_ = true;

    public WMQConnectionInfo(SFCInitializationContext context) throws XQServiceException
    {
        // Order matters: the factory is built from the fields setMembersFromParams fills.
        setMembersFromParams(context);
        createConnectionFactory();
    }

	private void setMembersFromParams(SFCInitializationContext context) throws XQServiceException
	{
		SFCParameters params = context.getParameters();

		// Both files are read up front, but only the primary set is applied now; the alternate
		// waits until updateConnectionInfo switches to it. setConnectionProperties dereferences
		// its argument, so the primary reference must be configured.
		priConnectionProperties_ = this.extractConnectionProperties(params, WMQConstants.PARAM_CONNECTION_FACTORY_PROPERTIES);
		altConnectionProperties_ = this.extractConnectionProperties(params, WMQConstants.S_PARAM_NAME_ALTERNATE_CF_PROP_PATH);		
		
		this.setConnectionProperties(priConnectionProperties_);
		
		// Each optional numeric parameter keeps its 0 default when absent or empty, and a
		// non-numeric value aborts construction with XQServiceException.
		String temp=params.getParameter(WMQConstants.PARAM_PRIMARY_CONNECTION_ATTEMPTS);
		if(null != temp && temp.length() > 0)
		{
			try
			{
				this.primaryConnectionMaxAttempts_ = Integer.parseInt(temp);
			}
			catch (NumberFormatException nfe)
			{
				throw new XQServiceException("Maximum number of primary connections should be integer", nfe);
			}
		}
        this.connectionMaxAttempts_ = this.primaryConnectionMaxAttempts_;

		temp=params.getParameter(WMQConstants.PARAM_PRIMARY_CONNECTION_RETRY_INTERVAL);
		if(null != temp && temp.length() > 0)
		{
			try
			{
				this.primaryConnectionRetryInterval_ = Long.valueOf(temp).longValue();
			}
			catch (NumberFormatException nfe)
			{
				throw new XQServiceException("primary connection retry interval should be long value", nfe);
			}
		}
        this.connectionRetryInterval_ = this.primaryConnectionRetryInterval_;

		temp=params.getParameter(WMQConstants.PARAM_ALTERNATE_CONNECTION_MAX_ATTEMPTS);
		if(null != temp && temp.length() > 0)
		{
			try
			{
				this.alternateConnectionMaxAttempts_ = Integer.parseInt(temp);
			}
			catch (NumberFormatException nfe)
			{
				throw new XQServiceException("Maximum number of alternate connections should be integer", nfe);
			}
		}

		temp=params.getParameter(WMQConstants.PARAM_ALTERNATE_CONNECTION_RETRY_INTERVAL);
		if(null != temp && temp.length() > 0)
		{
			try
			{
				this.alternateConnectionRetryInterval_ = Long.valueOf(temp).longValue();
			}
			catch (NumberFormatException nfe)
			{
				throw new XQServiceException("alternate connection retry interval should be long value", nfe);
			}
		}
		
		temp=params.getParameter(WMQConstants.PARAM_JMS_TRANSACTED_SESSION);
		if(null != temp && temp.length() > 0)
		{
			// Boolean.valueOf treats any text other than true, in any case, as false.
			this.jmsTransactedSession_ =  Boolean.valueOf(temp).booleanValue();
		}
        
		temp=params.getParameter(WMQConstants.PARAM_JMS_ACK_MODE);
		if(null != temp && temp.length() > 0)
		{
			// Kept as text and validated only when getJmsAckMode is called.
			this.jmsAckMode_ =  temp;
		}
    }


	private void setConnectionProperties(Properties props) throws XQServiceException
	{
		// Host, transport type and queue manager are mandatory and throw when missing or empty;
		// port defaults to 0, user and password to empty strings.
		this.wmqHost_ = props.getProperty(WMQConstants.PARAM_WMQ_HOST);
        if(wmqHost_ == null || wmqHost_.length() == 0)
		{
			throw new XQServiceException("wmqHost_ not found in instance definition");				
		}
        String temp=props.getProperty(WMQConstants.PARAM_WMQ_PORT);
        // Reset first so a set without a port does not keep the previous set's port when
        // updateConnectionInfo reapplies properties.
        this.wmqPort_ = 0;
		if(null != temp && temp.length() > 0)
		{
			try
			{
				this.wmqPort_ = Integer.parseInt(temp);
			}
			catch (NumberFormatException nfe)
			{
				throw new XQServiceException("wmqPort is not parsable Integer", nfe);
			}
		}
	
        this.wmqUser_ = props.getProperty(WMQConstants.PARAM_WMQ_USER);
		if(wmqUser_ == null || wmqUser_.length() == 0)
		{
			wmqUser_ = "";
		}
		this.wmqPassword_ = props.getProperty(WMQConstants.PARAM_WMQ_PASSWORD);
		if(wmqPassword_ == null || wmqPassword_.length() == 0)
		{
			wmqPassword_ = "";
		}
        
		this.wmqTransportType_ = props.getProperty(WMQConstants.PARAM_WMQ_TRANSPORT_TYPE);
		if(wmqTransportType_ == null || wmqTransportType_.length() == 0)
		{
			throw new XQServiceException("Transport type not found in instance definition");				
		}
		
		this.wmqQueueManager_ = props.getProperty(WMQConstants.PARAM_WMQ_QUEUE_MANAGER);
		if(wmqQueueManager_ == null || wmqQueueManager_.length() == 0)
		{
			throw new XQServiceException("Queue Manager not found in instance definition");
		}

		wmqChannel_ = props.getProperty(WMQConstants.PARAM_WMQ_CHANNEL);
		if (wmqChannel_ == null || wmqChannel_.length() == 0) {
		    wmqChannel_ = null;
		}
		
		// Collects every key not consumed above for BeanUtil; for example, a set with host, port
		// and one extra key leaves only that extra key here.
		this.beanConnectionProperties_ = new Properties();
		
		Enumeration propertiesEnumeration = props.propertyNames();
		while(propertiesEnumeration.hasMoreElements()) {
			Object obj = propertiesEnumeration.nextElement();
			
			if ( !obj.equals(WMQConstants.PARAM_WMQ_HOST) &&
				 !obj.equals(WMQConstants.PARAM_WMQ_PORT) &&
				 !obj.equals(WMQConstants.PARAM_WMQ_USER) &&
				 !obj.equals(WMQConstants.PARAM_WMQ_PASSWORD) &&
				 !obj.equals(WMQConstants.PARAM_WMQ_TRANSPORT_TYPE) &&
				 !obj.equals(WMQConstants.PARAM_WMQ_QUEUE_MANAGER) &&
				 !obj.equals(WMQConstants.PARAM_WMQ_CHANNEL)) {
				this.beanConnectionProperties_.put(obj, props.get(obj));				
			}
		}
	}

    private Properties extractConnectionProperties(SFCParameters params, String parameterName) throws XQServiceException 
    {
        // A blank or missing reference returns null instead of failing.
        String extractedReference = params.getReference(parameterName);

        if (extractedReference != null && extractedReference.trim().length() > 0) {
            // The stream is closed by try-with-resources; any failure while opening, loading or
            // closing it is wrapped with the parameter name.
            try (InputStream reference = params.readReference(parameterName)) {
                Properties properties = new Properties();
                properties.load(reference);

                return properties; 
            }
            catch (Exception exception) {
                throw new XQServiceException("Unable to load connection factory properties. Please check configuration for parameter: " + parameterName, exception);
            }
        } else {
            return null;
        }
    }
    
    
    
	public final String getWMQHost() {
        return this.wmqHost_;
    }

    public final String getWMQChannel() 
    {
        return this.wmqChannel_;
    }

    public final int getWMQPort() {
        return this.wmqPort_;
    }

    public final String getWMQUser() {
        return this.wmqUser_;
    }
	
	public final String getWMQPassword() {
        return this.wmqPassword_;
    }

    public final int getWMQTrasportType() {
    	if ( null!= this.wmqTransportType_ && this.wmqTransportType_.length() > 0) {
	        // A non-numeric configured value throws NumberFormatException here, which neither
	        // createConnectionFactory nor updateConnectionInfo catches.
	        return Integer.parseInt(this.wmqTransportType_);
    	}
    	// default: client transport over TCP/IP
    	return 1;
    }

    public int getJmsAckMode() throws XQServiceException {
        // Matching ignores case. Resolving client acknowledgement also sets clientAck_, which
        // WMQConnection.onMessage later reads to decide whether to acknowledge.
        if (WMQConstants.S_PARAM_VALUE_AUTO_ACK.equalsIgnoreCase(this.jmsAckMode_)) {
            return Session.AUTO_ACKNOWLEDGE;
        } else if (WMQConstants.S_PARAM_VALUE_CLIENT_ACK.equalsIgnoreCase(this.jmsAckMode_)) {
            this.clientAck_ = true;
            return Session.CLIENT_ACKNOWLEDGE;
        } else {
            throw new XQServiceException("Invalid acknowledgement mode configured. Please check configuration for parameter: "
                    + WMQConstants.PARAM_JMS_ACK_MODE);
        }
    }
    
    public boolean isClientAcknowledgement() {
        return clientAck_;
    }

    public boolean isJmsTransactedSession() {
        return jmsTransactedSession_;
    }
    
	public final String getWMQQueueManager() {
        return this.wmqQueueManager_;
    }
	
	
	public String toString() 
	{
		// Produces user@host[:port]/queueManager/transport[/channel], without the password; for
		// example, user app, host mqhost, port 1414, manager QM1, transport 1 and no channel give
		// app@mqhost:1414/QM1/1.
		StringBuffer s = new StringBuffer();
		
		s.append(this.wmqUser_).append('@').append(this.wmqHost_);
		if (this.wmqPort_ > 0) s.append(':').append(this.wmqPort_);
		
		s.append('/').append(this.wmqQueueManager_);
		s.append('/').append(this.wmqTransportType_);
		if (this.wmqChannel_ != null) s.append('/').append(this.wmqChannel_);
		
		return s.toString();
	}

	public void updateConnectionInfo(int connection)
	{
	    try
        {
            // Switching to the alternate without its own property file keeps the current host
            // settings and swaps in only the alternate attempt limit and retry interval; the
            // factory is rebuilt either way.
            if(connection == PRIMARY_CONNECTION)
            {
                this.setConnectionProperties(getPriConnectionProperties());
                this.connectionMaxAttempts_ = getPrimaryConnectionMaxAttempts(); 
                this.connectionRetryInterval_ = getPrimaryConnectionRetryInterval();
            }
            else
            {
                if(hasAltConnectionProperties())
                {
                    this.setConnectionProperties(getAltConnectionProperties());
                }
                this.connectionMaxAttempts_ = getAlternateConnectionMaxAttempts();
                this.connectionRetryInterval_ = getAlternateConnectionRetryInterval();
            }
            
            createConnectionFactory();
        }
	    catch (XQServiceException e)
        {
            e.printStackTrace();
        }
	}

	public int getAlternateConnectionMaxAttempts()
    {
        return alternateConnectionMaxAttempts_;
    }

    public long getAlternateConnectionRetryInterval()
    {
        return alternateConnectionRetryInterval_;
    }

    public int getPrimaryConnectionMaxAttempts()
    {
        return primaryConnectionMaxAttempts_;
    }

    public long getPrimaryConnectionRetryInterval()
    {
        return primaryConnectionRetryInterval_;
    }

    public boolean hasAltConnectionProperties()
    {
        return this.altConnectionProperties_ != null;
    }
    
    public Properties getAltConnectionProperties()
    {
        return altConnectionProperties_;
    }

    public MQConnectionFactory getConnectionFactory()
    {
        return connectionFactory_;
    }
    
    public void setConnectionFactory(MQConnectionFactory connectionFactory_)
    {
        this.connectionFactory_ = connectionFactory_;
    }
    
    public Properties getPriConnectionProperties()
    {
        return priConnectionProperties_;
    }

    
    public Properties getBeanConnectionProperties()
    {
        return beanConnectionProperties_;
    }

    /**
     * This method is used to create the WMQ Connection Factory
     * @throws XQServiceException
     */
    private void createConnectionFactory() throws XQServiceException
    {
        try
        {
            // The configured class is loaded and instantiated by name, and the cast requires it to
            // be an MQConnectionFactory.
            Class classObj = Class.forName(WMQConstants.S_WMQ_CONNECTION_FACTORY_CLASSNAME);
            MQConnectionFactory mqConnectionFactory = (MQConnectionFactory)classObj.newInstance();
            
            // set any settable properties/ports 
            
            mqConnectionFactory.setQueueManager(getWMQQueueManager());
            mqConnectionFactory.setTransportType(getWMQTrasportType());
            mqConnectionFactory.setHostName(getWMQHost());
            if (getWMQChannel() != null) {
               mqConnectionFactory.setChannel(getWMQChannel());
            }
            mqConnectionFactory.setPort(getWMQPort());
            
			// Extra properties are applied last, after the explicit setters.
			BeanUtil.setBeanProperties(mqConnectionFactory, this.getBeanConnectionProperties());
            
            // Stored only after every setter succeeded, so a failure leaves the previous factory
            // in use.
            setConnectionFactory(mqConnectionFactory);
        }
        catch (ClassNotFoundException e)
        {
            throw new XQServiceException("Connection Factory Class name " + WMQConstants.S_WMQ_CONNECTION_FACTORY_CLASSNAME +
                    " is not found", e);
        }
        catch (InstantiationException e)
        {
            throw new XQServiceException("Could not create an instance of class "+WMQConstants.S_WMQ_CONNECTION_FACTORY_CLASSNAME, e);
        }
        catch (IllegalAccessException e)
        {
            throw new XQServiceException("Could not create an instance of class "+WMQConstants.S_WMQ_CONNECTION_FACTORY_CLASSNAME, e);
        }
        catch (JMSException e)
        {
            throw new XQServiceException("Could not create connection factory with class "+WMQConstants.S_WMQ_CONNECTION_FACTORY_CLASSNAME, e);
        }
    }
    
	public void connectionFailed() throws XQServiceException
	{	
        // priCount_ is compared with the limit of whichever set is active at the time of the call.
        // With a primary limit of 3, calls 1 and 2 raise priCount_ to 1 and 2 and throw; with both
        // limits at 0, the first call goes straight past this check.
        if(this.priCount_ < (this.getConnectionMaxAttempts() - 1))
        {
            this.priCount_++;
            throw new XQServiceException("Trying to reconnect....");
        }

        // Every call that gets past the first check flips the active set. Continuing with an
        // alternate limit of 2: call 3 switches to the alternate, and call 4 finds 2 not below 2-1
        // and switches back to primary.
        if( this.activeConnection_ == PRIMARY_CONNECTION)
        {
            this.activeConnection_ = ALTERNATE_CONNECTION;
        }else
        {
            this.activeConnection_ = PRIMARY_CONNECTION;
        }
        this.updateConnectionInfo(activeConnection_);
        // Throws while altCount_ is below the newly active limit and returns normally once it is
        // not. In the example, call 3 sets altCount_ to 1, call 4 sets it to 2 (limit 3), and call
        // 5, back on the alternate with limit 2, returns. With both limits at 0, the first failure
        // returns at once.
        if(this.altCount_ < this.getConnectionMaxAttempts())
		{
            this.altCount_++;
            throw new XQServiceException("Trying to reconnect....");
		}
		
	}
    
    public int getConnectionMaxAttempts()
    {
        return this.connectionMaxAttempts_;
    }
    
    public long getConnectionRetryInterval()
    {
        return this.connectionRetryInterval_;
    }
    
    public boolean isConnectionSuccess()
    {
        return connectionSuccess_;
    }
    
    public void setConnectionSuccess(boolean connectionSuccess_)
    {
        this.connectionSuccess_ = connectionSuccess_;
    }

	public int getAltCount()
	{
		return altCount_;
	}

	public int getPriCount()
	{
		return priCount_;
	}

	/**
	 * WMQConnection.activate uses this and setPriCount to zero the counters after a successful
	 * connect.
	 */
	public void setAltCount(int count)
	{
		altCount_=count;
	}

	public void setPriCount(int count)
	{
		priCount_=count;
	}

    
}
