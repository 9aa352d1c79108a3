/*
 * Stand-in for a JMS provider's queue class, whose client library is not served:
 * WMQReceiveMessageMapper builds one from the name of a reply-to destination.
 */
package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.JMSException;

public class Queue implements javax.jms.Queue, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String queueName_;

    public Queue(String queueName) throws JMSException
    {
        if (queueName == null || queueName.length() == 0) {
            throw new JMSException("A queue needs a name");
        }
        queueName_ = queueName;
    }

    public String getQueueName()
    {
        return queueName_;
    }

    public String toString()
    {
        return queueName_;
    }
}
