package net.sf.valdator.jms

/**
 * The kind of destination JmsCategory.createDestination opens: each constant creates its kind in
 * the given session under the given name.
 */
enum JmsDestinationType {

    QUEUE {
        javax.jms.Destination create(javax.jms.Session session, String name) {
            return session.createQueue(name)
        }
    },

    TOPIC {
        javax.jms.Destination create(javax.jms.Session session, String name) {
            return session.createTopic(name)
        }
    }

    abstract javax.jms.Destination create(javax.jms.Session session, String name)
}
