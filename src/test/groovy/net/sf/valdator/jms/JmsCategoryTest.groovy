/*
 * Runs the JmsCategory methods against an in-memory ActiveMQ broker reached over the vm transport,
 * with no persistence and no JMX. Each test enters the category with use, opens a connection from
 * the factory through connect, and nests session, destination, producer and consumer closures
 * inside it. Consumers read what earlier producers or send calls put on the same queue, so the
 * order of the nested blocks matters. Receives use short timeouts, so a missing message gives null
 * instead of blocking the test.
 */
package net.sf.valdator.jms

import static org.junit.Assert.assertThrows

import javax.jms.Queue
import javax.jms.Session
import javax.jms.Topic
import org.apache.activemq.ActiveMQConnectionFactory
import org.junit.Test

class JmsCategoryTest {

    // The broker starts with the first connection and stops with the last, so each test has its own.
    def factory = new ActiveMQConnectionFactory('vm://test?broker.persistent=false&broker.useJmx=false')

    /**
     * Wraps a body in category scope, a connection and a default session, for tests that need only
     * one session.
     */
    private void inSession(Closure body) {
        use(JmsCategory) {
            factory.connect { connection -> connection.session(body) }
        }
    }

    @Test
    void connectStartsTheConnectionAndClosesItAlsoWhenTheClosureThrows() {
        def connections = []
        use(JmsCategory) {
            // Keeps the connection so its closed flag can be checked after connect has returned.
            factory.connect { connections << it; assert it.started }
            // The exception passes out of connect, and the final assertion checks that both
            // connections were closed, the normal one and the failing one.
            assertThrows(IllegalStateException) {
                factory.connect { connections << it; throw new IllegalStateException() }
            }
        }
        assert connections*.closed == [true, true]
    }

    @Test
    void transactedSessionCommitsOnReturnAndRollsBackOnThrow() {
        use(JmsCategory) {
            factory.connect { connection ->
                connection.session(transacted: true) { session ->
                    session.send(session.createQueue('tx'), session.createTextMessage('kept'))
                }
                // This session sends 'dropped' and then throws; the later receive finds only
                // 'kept', so the throw must have rolled that send back.
                assertThrows(IllegalStateException) {
                    connection.session(transacted: true) { session ->
                        session.send(session.createQueue('tx'), session.createTextMessage('dropped'))
                        throw new IllegalStateException()
                    }
                }
                // With no map, the session is non-transacted and uses auto-acknowledge, as
                // asserted here.
                connection.session { session ->
                    assert !session.transacted && session.acknowledgeMode == Session.AUTO_ACKNOWLEDGE
                    session.queue('tx') { q ->
                        q.consumer { c -> assert c.receive(1000).text == 'kept'; assert c.receive(200) == null }
                    }
                }
            }
        }
    }

    @Test
    void destinationsAreOfTheirKindAndTheirBodyCallsSessionMethods() {
        inSession { session ->
            session.queue('a') { assert it.destination instanceof Queue && it.destination.name == 'a'; assert createTextMessage('x').text == 'x' }
            session.topic('b') { assert it.destination instanceof Topic && it.destination.name == 'b' }
            session.destination('c', [type: JmsDestinationType.TOPIC]) { assert it.destination instanceof Topic }
            // With no type entry, destination opens a queue.
            session.destination('d') { assert it.destination instanceof Queue }
        }
    }

    @Test
    void producedMessagesReachConsumersThatHonourSelectorAndNoLocal() {
        inSession { session ->
            session.queue('kinds') { q ->
                q.producer { p ->
                    ['a', 'b'].each { kind -> def m = createTextMessage(kind); m.setStringProperty('kind', kind); p.send(m) }
                }
                // The selector consumer takes only the 'b' message and then gets null, which
                // leaves 'a' on the queue for the plain consumer on the next line.
                q.consumer(selector: "kind = 'b'") { c -> assert c.receive(1000).text == 'b'; assert c.receive(200) == null }
                q.consumer { c -> assert c.receive(1000).text == 'a' }
            }
            session.topic('own') { t ->
                t.consumer(noLocal: true) { c ->
                    t.producer { p -> p.send(createTextMessage('mine')) }
                    // With noLocal set, a message published over this same connection is not
                    // delivered, so the receive times out with null.
                    assert c.receive(200) == null
                }
            }
        }
    }

    @Test
    void mapMessageSentWithSendRoundTrips() {
        inSession { session ->
            session.queue('maps') { q ->
                send(q.destination, createMapMessage([a: 1, b: 'two']))
                q.consumer { c ->
                    def received = c.receive(1000)
                    assert received.toMap() == [a: 1, b: 'two']
                    // Checks that toMap keeps the order in which mapNames lists the names.
                    assert received.toMap().keySet() as List == received.mapNames.toList()
                }
            }
        }
    }

    @Test
    void connectionQueueAndTopicHandAClientOverTheOpenedDestination() {
        use(JmsCategory) {
            factory.connect { connection ->
                connection.queue('q', [transacted: true]) { client ->
                    client.destination.producer { it.send(createTextMessage('hi')) }
                    def request = createTextMessage('')
                    // setJMSReplyTo accepts the client here, and the stored reply-to reads back
                    // with the name 'q'.
                    request.setJMSReplyTo(client)
                    assert request.JMSReplyTo.name == 'q'
                }
                // A fresh session finds 'hi', so the transacted session opened by queue(...)
                // committed when its closure returned.
                connection.session { session ->
                    session.queue('q') { q -> q.consumer { c -> assert c.receive(1000).text == 'hi' } }
                }
                connection.topic('t') { client -> assert client.destination.destination instanceof Topic }
            }
        }
    }

    @Test
    void replyGoesToTheReplyToWithTheRequestIdAsCorrelationId() {
        inSession { session ->
            session.queue('requests') { requests ->
                session.queue('replies') { replies ->
                    def request = createTextMessage('ping')
                    request.setJMSReplyTo(replies)
                    send(requests.destination, request)
                    // replyTo sends to the request's reply-to; the assertion below checks that the
                    // reply's correlation ID equals the request's message ID.
                    requests.consumer { c -> replyTo(c.receive(1000), createTextMessage('pong')) }
                    replies.consumer { c ->
                        def reply = c.receive(1000)
                        assert reply.text == 'pong' && reply.JMSCorrelationID == request.JMSMessageID
                    }
                }
            }
        }
    }
}
