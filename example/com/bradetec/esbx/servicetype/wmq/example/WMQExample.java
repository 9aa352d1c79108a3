/*
 * Runs the WMQ sender or receiver from the command line the way the ESB container would. main
 * picks send or receive from the first argument, and both read the parameters file into an
 * initialization context. send inits a WMQSender, creates and activates one connection, then
 * builds one text/plain message per body, carrying every header. It maps and consumes each message
 * and destroys the connection at the end. receive registers a Ramp on the receiver before it
 * creates and activates the connection, then blocks on a latch that the ramp counts down once per
 * mapped message. Both paths activate through a loop that retries a failed activation up to ten
 * tries.
 */
package com.bradetec.esbx.servicetype.wmq.example;

import com.bradetec.esb.service.common.SFCInitializationContext;
import com.bradetec.esb.service.common.SFCParameters;
import com.bradetec.esb.service.common.ramps.IAsycnRamp;
import com.bradetec.esb.service.common.ramps.IConnectionContext;
import com.bradetec.esb.service.common.ramps.InvalidConnectionException;
import com.bradetec.esb.service.common.ramps.MappingException;
import com.bradetec.esbx.servicetype.wmq.receiver.WMQReceiver;
import com.bradetec.esbx.servicetype.wmq.sender.WMQSender;
import com.bradetec.xq.XQDispatchException;
import com.bradetec.xq.XQMessage;
import com.bradetec.xq.XQMessageException;
import com.bradetec.xq.XQPart;
import com.bradetec.xq.XQServiceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Does the ESB container's part for this service type, and no more:
 * <pre>
 * send PARAMS BODY... [NAME=VALUE...]   one text/plain message per BODY, each NAME=VALUE a string header on all
 * receive PARAMS [COUNT]                prints each received message; stops after COUNT, or runs until stopped
 * </pre>
 * PARAMS is the service's parameters file.
 */
public class WMQExample
{
    /** How often activate is tried, a second apart, while it throws XQServiceException. */
    private static final int ACTIVATE_ATTEMPTS = 10;

    public static void main(String[] args) throws Exception
    {
        if (args.length >= 2 && "send".equals(args[0])) {
            send(args);
        } else if (args.length >= 2 && "receive".equals(args[0])) {
            receive(args);
        } else {
            // Reached with fewer than two arguments or an unknown command word; exit status 2
            // marks a usage error.
            System.err.println("usage: send PARAMS BODY... [NAME=VALUE...] | receive PARAMS [COUNT]");
            System.exit(2);
        }
    }

    private static SFCInitializationContext context(String params) throws IOException
    {
        // Any IOException comes from building the parameters or the context, since the File
        // constructor throws none.
        return new SFCInitializationContext(new SFCParameters(new File(params)));
    }

    /**
     * Activates the connection as the container does. WMQConnectionInfo fails over to the alternate
     * connection while activate throws XQServiceException.
     */
    static void activate(IConnectionContext connection) throws Exception
    {
        // Failures 1 to 9 print the reason and wait a second before the next try; the tenth
        // rethrows the last XQServiceException. So there are at most ten activate calls and nine
        // seconds of waiting. Any other exception leaves at once.
        for (int attempt = 1;; attempt++) {
            try {
                connection.activate();
                return;
            } catch (XQServiceException e) {
                if (attempt == ACTIVATE_ATTEMPTS) {
                    throw e;
                }
                System.out.println("activate failed (" + e.getMessage() + "), trying again");
                Thread.sleep(1000);
            }
        }
    }

    private static void send(String[] args) throws Exception
    {
        SFCInitializationContext context = context(args[1]);
        List bodies = new ArrayList();
        List headers = new ArrayList();
        // An argument with '=' anywhere in it is a header, anything else a body, and their order
        // on the line doesn't matter: "a k=v b" gives bodies a and b, each sent with header k=v. A
        // body text therefore can't contain '='.
        for (int i = 2; i < args.length; i++) {
            (args[i].indexOf('=') >= 0 ? headers : bodies).add(args[i]);
        }

        WMQSender sender = new WMQSender();
        sender.init(context);
        // The connection is created after init on the same context; the finally below destroys it
        // even when activation fails.
        IConnectionContext connection = sender.createConnection(context);
        try {
            activate(connection);
            for (Iterator body = bodies.iterator(); body.hasNext();) {
                XQMessage message = context.getMessageFactory().createMessage();
                message.addPart(message.createPart(body.next(), "text/plain"));
                for (Iterator header = headers.iterator(); header.hasNext();) {
                    String nameValue = (String) header.next();
                    // Splits at the first '=', so "a=b=c" sets header a to "b=c".
                    int equals = nameValue.indexOf('=');
                    message.setStringHeader(nameValue.substring(0, equals), nameValue.substring(equals + 1));
                }
                // A mapping or consume failure is printed and the loop moves on, so one bad
                // message doesn't stop the later bodies.
                try {
                    Object[] mapped = sender.getMessageMapper().mapForOfframp(message, connection, context);
                    sender.consume(connection, mapped, false);
                    System.out.println("sent " + mapped[0]);
                } catch (Exception e) {
                    System.out.println("not sent: " + e);
                }
            }
        } finally {
            sender.destroyConnection(connection, true);
        }
    }

    private static void receive(String[] args) throws Exception
    {
        SFCInitializationContext context = context(args[1]);
        // Without COUNT the latch starts at Integer.MAX_VALUE, so in practice it never opens and
        // the run lasts until the process is stopped. With COUNT 3 it opens after the third mapped
        // message. A non-numeric COUNT throws NumberFormatException before anything connects.
        CountDownLatch received = new CountDownLatch(args.length > 2 ? Integer.parseInt(args[2]) : Integer.MAX_VALUE);

        WMQReceiver receiver = new WMQReceiver();
        receiver.init(context);
        // The ramp is registered before the connection is created and activated, and it gets that
        // connection right after creation because reconnectRequest reuses it.
        Ramp ramp = new Ramp(receiver, context, received);
        receiver.setAsyncRamp(ramp);
        ramp.connection_ = receiver.createConnection(context);
        activate(ramp.connection_);
        System.out.println("receiving");
        received.await();
        receiver.destroyConnection(ramp.connection_, true);
    }

    /**
     * The container's side of the receiver: maps what arrives and prints it.
     */
    static class Ramp implements IAsycnRamp
    {
        private final WMQReceiver receiver_;
        private final SFCInitializationContext context_;
        private final CountDownLatch received_;
        /**
         * Not final, because receive can only fill it in after the ramp is constructed and
         * registered.
         */
        IConnectionContext connection_;

        Ramp(WMQReceiver receiver, SFCInitializationContext context, CountDownLatch received)
        {
            receiver_ = receiver;
            context_ = context;
            received_ = received;
        }

        public void mapAndDispatch(IConnectionContext connection, Object[] messages)
                throws XQDispatchException, InvalidConnectionException
        {
            try {
                // All delivered messages are mapped in one call, with their count passed along.
                // The loop then counts the latch down once per mapped message, so COUNT counts
                // messages, not dispatch calls.
                XQMessage[] mapped = receiver_.getMessageMapper().mapForOnramp(messages, connection, context_, null, messages.length);
                for (int i = 0; i < mapped.length; i++) {
                    System.out.println(describe(mapped[i]));
                    received_.countDown();
                }
            } catch (MappingException e) {
                // Both checked mapping errors are wrapped as XQDispatchException, one of the two
                // types this method may throw.
                throw new XQDispatchException(e);
            } catch (XQMessageException e) {
                throw new XQDispatchException(e);
            }
        }

        public void reconnectRequest()
        {
            System.out.println("connection lost, reconnecting");
            // The same connection object is deactivated and then activated again through the retry
            // loop. If all ten tries fail, the error is only printed and the method returns.
            connection_.deactivate(false);
            try {
                activate(connection_);
                System.out.println("reconnected");
            } catch (Exception e) {
                System.out.println("could not reconnect: " + e);
            }
        }
    }

    private static String describe(XQMessage message) throws XQMessageException
    {
        // Lists every header as name=value, then the correlation id, then the first part only.
        // Byte content is shown by its length, and any other content through string conversion.
        StringBuilder text = new StringBuilder("received");
        for (Iterator names = message.getHeaderNames(); names.hasNext();) {
            String name = (String) names.next();
            text.append("\n  ").append(name).append('=').append(message.getHeaderValue(name));
        }
        text.append("\n  correlation id: ").append(message.getCorrelationId());
        XQPart part = message.getPart(0);
        Object content = part.getContent();
        text.append("\n  part ").append(part.getContentType()).append(": ")
                .append(content instanceof byte[] ? ((byte[]) content).length + " bytes" : content);
        return text.toString();
    }
}
