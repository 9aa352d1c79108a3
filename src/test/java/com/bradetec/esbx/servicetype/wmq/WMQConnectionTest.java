/*
 * Tests connection set-up against the broker that ServiceTestSupport starts per test: failover to
 * the alternate factory, a consumer that can't be created, settings that init rejects, and
 * settings that fail only at activation or at send. Contexts come from ServiceTestSupport.context,
 * whose cf: and alt: overrides set primary and alternate factory properties.
 */
package com.bradetec.esbx.servicetype.wmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.pools.IPoolableConnectionContext;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnection;
import com.bradetec.esbx.servicetype.wmq.connection.WMQConnectionInfo;
import com.bradetec.esbx.servicetype.wmq.receiver.WMQReceiver;
import com.bradetec.esbx.servicetype.wmq.sender.WMQSender;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQServiceException;

import java.net.ServerSocket;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.MessageConsumer;

import org.junit.Test;

public class WMQConnectionTest extends ServiceTestSupport
{
    @Test
    public void failsOverToTheAlternateAfterTheConfiguredAttempts() throws Exception
    {
        // Binding port 0 and closing the socket yields a local port that nothing listens on, so
        // the primary factory can't connect.
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        // The primary gets three attempts on the closed port; the alternate gets one, aimed at the
        // live broker under queue manager QM2.
        SFCInitializationContext context = context("cf:Port=" + deadPort, "alt:Port=" + port, "alt:QueueManager=QM2",
                "Primary_Connection_Max_Attempts=3", "Alternate_Connection_Max_Attempts=1");
        WMQSender sender = new WMQSender();
        sender.init(context);
        IConnectionContext connection = sender.createConnection(context);
        // Each of the three failed primary attempts throws with the same reconnect text; the
        // fourth activate goes to the alternate and succeeds.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals("Trying to reconnect....", assertThrows(XQServiceException.class, connection::activate).getMessage());
        }
        connection.activate();
        assertTrue(((IPoolableConnectionContext) connection).validate());
        // The key carries the alternate's host, port, QM2 and transport type 1, e.g.
        // @localhost:61616/QM2/1 when the broker listens on 61616.
        assertEquals("@localhost:" + port + "/QM2/1", sender.getPoolingKey());
        sender.destroyConnection(connection, true);
    }

    @Test
    public void aConsumerThatCannotBeCreatedIsAFailedAttemptAndReleasesTheConnection() throws Exception
    {
        SFCInitializationContext context = context("Primary_Connection_Max_Attempts=2");
        // Overriding createConsumer makes every consumer creation fail as a missing queue would.
        WMQConnection connection = new WMQConnection() {
            public MessageConsumer createConsumer(Destination destination) throws XQServiceException
            {
                throw new XQServiceException("Error in creating consumer", new InvalidDestinationException("no such queue"));
            }
        };
        connection.setConnectionInfo(new WMQConnectionInfo(context), new WMQReceiver(), "IN", "Queue");
        assertEquals("Trying to reconnect....", assertThrows(XQServiceException.class, connection::activate).getMessage());
        // After that one failed attempt the connection no longer validates.
        assertFalse(connection.validate());
    }

    @Test
    public void initRejectsConfigurationMistakes() throws Exception
    {
        // Empty host, transport type or queue manager, a non-numeric port, a word where the
        // delivery mode wants a number, and an unknown factory property must each make init throw.
        String[] mistakes = { "cf:HostName=", "cf:TransportType=", "cf:QueueManager=", "cf:Port=one",
                "JMS_Delivery_Mode=persistent", "cf:Colour=blue" };
        for (int i = 0; i < mistakes.length; i++) {
            SFCInitializationContext context = context(mistakes[i]);
            assertThrows("accepted " + mistakes[i], XQServiceException.class, () -> new WMQSender().init(context));
        }
    }

    @Test
    public void anUnknownAckModeFailsTheActivation() throws Exception
    {
        SFCInitializationContext context = context("JMS_Ack_Mode=Sometimes");
        WMQSender sender = new WMQSender();
        // init accepts the unknown ack mode; it is only rejected when activate runs.
        sender.init(context);
        IConnectionContext connection = sender.createConnection(context);
        assertTrue(assertThrows(XQServiceException.class, connection::activate).getMessage()
                .startsWith("Invalid acknowledgement mode"));
    }

    @Test
    public void anUnknownDestinationTypeFailsTheSend() throws Exception
    {
        SFCInitializationContext context = context("JMS_Destination_Type=Pipe");
        // The destination type is checked only at send, and its failure is an XQMessageException
        // rather than a service exception.
        assertEquals("Unrecognized JMS Destination Type:Pipe",
                assertThrows(XQMessageException.class, () -> send(textMessage("nowhere"), context)).getMessage());
    }
}
