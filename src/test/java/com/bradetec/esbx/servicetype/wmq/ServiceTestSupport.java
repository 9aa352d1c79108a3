package com.bradetec.esbx.servicetype.wmq;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.SFCParameters;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esbx.servicetype.wmq.sender.WMQSender;
import com.bradetec.xq.XQMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import standin.QueueManager;

/**
 * Runs each test against a queue manager stand-in on a free localhost port, with the service's
 * parameters written to files as the container would hand them over, and a plain JMS client to see
 * what the service sent or to put what it receives.
 */
public abstract class ServiceTestSupport
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    protected BrokerService broker;
    protected int port;
    private Connection client;
    protected Session clientSession;

    @Before
    public void startQueueManager() throws Exception
    {
        // Port 0 lets the broker pick a free port, and the port actually bound is read back from
        // its first connector.
        broker = QueueManager.start(0);
        port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
        client = new ActiveMQConnectionFactory("tcp://localhost:" + port).createConnection();
        client.start();
        // The client session is non-transacted with auto acknowledgement, so whatever receive
        // returns is taken off the destination.
        clientSession = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void stopQueueManager() throws Exception
    {
        // Closing may throw when a test stopped the broker itself, and the broker is stopped all
        // the same.
        try {
            client.close();
        } catch (JMSException e) {
            // The test stopped the queue manager already.
        }
        broker.stop();
        broker.waitUntilStopped();
    }

    /**
     * The parameters of a service on queue OUT (send) and IN (receive). Each NAME=VALUE overrides
     * one; with "cf:" in front it sets a connection factory property, and with "alt:" one of the
     * alternate connection factory, which then exists.
     */
    protected SFCInitializationContext context(String... overrides) throws IOException
    {
        Properties params = properties("Connection_Factory_Properties=cf.properties", "JMS_Ack_Mode=Auto_Acknowledge",
                "JMS_Destination_Type=Queue", "JMS_Send_Destination_Name=OUT", "JMS_Receive_Destination_Name=IN");
        // The alternate factory starts as a copy of this one, so it points at the same broker
        // until overridden, for example "alt:QueueManager=QM2".
        String factory = "HostName=localhost,Port=" + port + ",TransportType=1,QueueManager=QM1";
        Properties cf = properties(factory.split(","));
        Properties alt = null;
        for (int i = 0; i < overrides.length; i++) {
            String override = overrides[i];
            Properties target = params;
            if (override.startsWith("cf:")) {
                target = cf;
            } else if (override.startsWith("alt:")) {
                // The first "alt:" override creates the alternate properties and adds the
                // parameter naming its file.
                if (alt == null) {
                    alt = properties(factory.split(","));
                    params.setProperty("Alternate_Connection_Factory_Properties", "alt.properties");
                }
                target = alt;
            }
            // Overrides apply in order, so a later one beats an earlier one and the defaults. With
            // no ':' indexOf gives -1 and substring(0) keeps the whole override.
            target.putAll(properties(override.substring(override.indexOf(':') + 1)));
        }
        write(cf, "cf.properties");
        if (alt != null) {
            write(alt, "alt.properties");
        }
        // Every call rewrites the files in the same folder under fixed names, so the last call's
        // settings are the ones on disk.
        return new SFCInitializationContext(new SFCParameters(write(params, "service.properties")));
    }

    private static Properties properties(String... nameValues)
    {
        Properties properties = new Properties();
        for (int i = 0; i < nameValues.length; i++) {
            int equals = nameValues[i].indexOf('=');
            // The split is at the first '=', so "HostName=" sets an empty value.
            properties.setProperty(nameValues[i].substring(0, equals), nameValues[i].substring(equals + 1));
        }
        return properties;
    }

    private File write(Properties properties, String name) throws IOException
    {
        File file = new File(folder.getRoot(), name);
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Sends the message as the container does: WMQSender maps it and consumes the mapped message on
     * an activated connection. Returns the mapped message.
     */
    protected Message send(XQMessage message, SFCInitializationContext context) throws Exception
    {
        WMQSender sender = new WMQSender();
        sender.init(context);
        IConnectionContext connection = sender.createConnection(context);
        connection.activate();
        try {
            Object[] mapped = sender.getMessageMapper().mapForOfframp(message, connection, context);
            sender.consume(connection, mapped, false);
            // This returns the message as mapped and handed to consume, not as the queue manager
            // delivered it.
            return (Message) mapped[0];
        } finally {
            sender.destroyConnection(connection, true);
        }
    }

    protected static XQMessage textMessage(String text) throws Exception
    {
        XQMessage message = new XQMessage();
        message.addPart(message.createPart(text, "text/plain"));
        return message;
    }

    /**
     * The next message on the destination, or null when none comes within five seconds.
     */
    protected Message receive(Destination destination) throws Exception
    {
        MessageConsumer consumer = clientSession.createConsumer(destination);
        try {
            // The wait is 5000 ms. The consumer is closed each time, so calls on the same
            // destination never share one.
            return consumer.receive(5000);
        } finally {
            consumer.close();
        }
    }
}
