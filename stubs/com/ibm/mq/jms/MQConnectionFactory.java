/*
 * Stand-in for IBM MQ's JMS connection factory. Its client needs a running queue manager, which
 * can't be had here, so this factory connects through ActiveMQ to the queue manager stand-in
 * (standin.QueueManager) at tcp://HostName:Port. Only the setters that WMQConnectionInfo calls are
 * here.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQConnectionFactory extends ActiveMQConnectionFactory
{
    /** Client transport over TCP/IP, the only one that the stand-in has. */
    private static final int CLIENT_TRANSPORT = 1;

    private String hostName_ = "localhost";
    private int port_ = 1414;

    /**
     * The stand-in serves one queue manager, so the name is accepted and not used.
     */
    public void setQueueManager(String queueManager) throws JMSException
    {
    }

    public void setTransportType(int transportType) throws JMSException
    {
        if (transportType != CLIENT_TRANSPORT) {
            throw new JMSException("Only the client transport (" + CLIENT_TRANSPORT + ") is stood in for, not " + transportType);
        }
    }

    public void setHostName(String hostName) throws JMSException
    {
        hostName_ = hostName;
        pointAtQueueManager();
    }

    /**
     * The stand-in has no channels, so the name is accepted and not used.
     */
    public void setChannel(String channel) throws JMSException
    {
    }

    public void setPort(int port) throws JMSException
    {
        port_ = port;
        pointAtQueueManager();
    }

    private void pointAtQueueManager()
    {
        setBrokerURL("tcp://" + hostName_ + ":" + port_);
    }
}
