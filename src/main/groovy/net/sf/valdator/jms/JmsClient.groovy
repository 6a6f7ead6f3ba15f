package net.sf.valdator.jms

/**
 * What connection.queue(name) and connection.topic(name) hand to their closure: the opened
 * destination and the map the session and destination were opened with.
 */
class JmsClient {

    final JmsDestination destination
    final Map map

    JmsClient(JmsDestination destination, Map map) {
        this.destination = destination
        this.map = map
    }
}
