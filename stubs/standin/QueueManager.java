/*
 * Stand-in for the IBM MQ queue manager, which can't run here: an ActiveMQ broker, in memory and
 * without JMX, that listens on localhost. The MQConnectionFactory stand-in connects to it.
 */
package standin;

import org.apache.activemq.broker.BrokerService;

public class QueueManager
{
    /**
     * Starts the broker on the given port, or on a free one for port 0; the connector's URI tells
     * which.
     */
    public static BrokerService start(int port) throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("queue-manager-" + port);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        return broker;
    }

    /**
     * Usage: QueueManager [PORT], 1414 when none is given. Runs until stopped.
     */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1414;
        BrokerService broker = start(port);
        System.out.println("Queue manager stand-in listening on localhost:" + port);
        broker.waitUntilStopped();
    }
}
