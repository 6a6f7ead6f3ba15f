package net.sf.valdator.jms

import org.apache.activemq.ActiveMQConnectionFactory

// Example: a request and its reply over an embedded ActiveMQ broker. Run it with the README's command.
use(JmsCategory) {
    new ActiveMQConnectionFactory('vm://example?broker.persistent=false&broker.useJmx=false').connect { connection ->
        connection.session { session ->
            session.queue('requests') { requests ->
                session.queue('replies') { replies ->
                    def request = createMapMessage([a: 2, b: 3])
                    request.setJMSReplyTo(replies)
                    send(requests.destination, request)

                    // The other side: read the request and reply with the sum of its numbers.
                    requests.consumer { consumer ->
                        def received = consumer.receive(1000)
                        def numbers = received.toMap()
                        replyTo(received, createMapMessage([sum: numbers.a + numbers.b]))
                    }

                    replies.consumer { consumer ->
                        def reply = consumer.receive(1000)
                        println "request ${request.toMap()} (ID ${request.JMSMessageID})"
                        println "reply ${reply.toMap()} (correlation ID ${reply.JMSCorrelationID})"
                    }
                }
            }
        }
    }
}
