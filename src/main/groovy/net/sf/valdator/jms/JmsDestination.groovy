package net.sf.valdator.jms

/**
 * A javax.jms.Destination together with the session it was opened in, so producers and consumers
 * can be made for it.
 */
class JmsDestination {

    final javax.jms.Session session
    final javax.jms.Destination destination

    JmsDestination(javax.jms.Session session, javax.jms.Destination destination) {
        this.session = session
        this.destination = destination
    }

    javax.jms.MessageProducer createProducer() {
        return session.createProducer(destination)
    }

    javax.jms.MessageConsumer createConsumer(Map param) {
        // The category reads 'selector' and 'noLocal' from the map.
        return JmsCategory.createConsumer(session, destination, param)
    }
}
