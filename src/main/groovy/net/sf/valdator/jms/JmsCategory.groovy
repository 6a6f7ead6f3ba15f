package net.sf.valdator.jms

/**
 * Groovy category: each static method takes its receiver as the first argument, so calls such as
 * connection.session(map) or session.queue(name) work only inside a use(JmsCategory) block.
 */
class JmsCategory {

    static String getName(javax.jms.Queue destination) {
        return destination.queueName
    }

    static String getName(javax.jms.Topic destination) {
        return destination.topicName
    }

    static Map toMap(javax.jms.MapMessage message) {
        // A LinkedHashMap keeps the entries in the order getMapNames enumerates them.
        LinkedHashMap map = [:]
        message.getMapNames().each { key ->
            map[key] = message.getObject(key)
        }
        return map
    }

    static javax.jms.MapMessage createMapMessage(javax.jms.Session session, Map map) {
        javax.jms.MapMessage message = session.createMapMessage()
        map.each { key, val ->
            message.setObject(key, val)
        }
        return message
    }

    static javax.jms.Session createSession(javax.jms.Connection connection, Map param = [:]) {
        // Groovy's Map.get(key, default) also stores the default in the map when the key is
        // absent, so the caller's map gains 'transacted' and 'mode' entries.
        Boolean isTransacted = param.get('transacted', Boolean.FALSE) as Boolean
        Integer mode = param.get('mode', javax.jms.Session.AUTO_ACKNOWLEDGE) as Integer
        return connection.createSession(isTransacted, mode)
    }

    static void connect(javax.jms.ConnectionFactory factory, Closure closure) {
        def connection = factory.createConnection()
        try {
            connection.start()
            closure.call(connection)
        } finally {
            connection.close()
        }
    }

    static void session(javax.jms.Connection connection, Map param, Closure closure) {
        // This call resolves to createSession(Connection, Map) above through the category, not to
        // a JMS method.
        def session = connection.createSession(param)
        try {
            closure.call(session)
            // The commit runs only when the closure returns normally, so a transacted session
            // commits all of the closure's work as one unit.
            if (session.transacted) {
                session.commit()
            }
        } catch (javax.jms.JMSException e) {
            rollback(session)
            throw e
        } catch (RuntimeException e) {
            rollback(session)
            throw e
        } catch (Exception e) {
            rollback(session)
            throw e
        } finally {
            session.close()
        }
    }

    private static void rollback(javax.jms.Session session) {
        if (session.transacted) {
            session.rollback()
        }
    }

    static void topic(javax.jms.Session session, String name, Map param, Closure inClosure) {
        // put overwrites any 'type' the caller set and changes the caller's map.
        param.put('type', JmsDestinationType.TOPIC)
        destination(session, name, param, inClosure)
    }

    static void queue(javax.jms.Session session, String name, Map param, Closure inClosure) {
        param.put('type', JmsDestinationType.QUEUE)
        destination(session, name, param, inClosure)
    }

    static void destination(javax.jms.Session session, String name, Map param, Closure closure) {
        def jmsDestination = new JmsDestination(session, session.createDestination(name, param))
        // With Groovy's default owner-first resolution, calls the closure's owner cannot resolve
        // go to the session, so the body can call session methods without a receiver.
        closure.delegate = session
        closure.call(jmsDestination)
    }

    static javax.jms.Destination createDestination(javax.jms.Session session, String name, Map param) {
        // With no 'type' entry the destination is a queue, and that default is written into the
        // map.
        def type = param.get('type', JmsDestinationType.QUEUE) as JmsDestinationType
        return type.create(session, name)
    }

    static void producer(JmsDestination jmsDestination, Closure inClosure) {
        def producer = jmsDestination.createProducer()
        try {
            inClosure.call(producer)
        } finally {
            producer.close()
        }
    }

    static void consumer(JmsDestination jmsDestination, Map param, Closure inClosure) {
        def consumer = jmsDestination.createConsumer(param)
        try {
            inClosure.call(consumer)
        } finally {
            consumer.close()
        }
    }

    static javax.jms.MessageConsumer createConsumer(javax.jms.Session session, javax.jms.Destination inDestination, Map inParam) {
        // A missing selector stays null, and noLocal defaults to false.
        def selector = inParam.get('selector')
        Boolean noLocal = inParam.get('noLocal', Boolean.FALSE) as Boolean
        return session.createConsumer(inDestination, selector, noLocal)
    }

    static void queue(javax.jms.Connection connection, String name, Map map, Closure closure) {
        // The same map goes to the session, to the destination and to JmsClient, so keys added
        // along the way are visible to each. The session commits only after the closure below has
        // returned.
        connection.session(map) { session ->
            session.queue(name, map) { jmsDestination ->
                def jmsClient = new JmsClient(jmsDestination, map)
                closure.delegate = session
                closure.call(jmsClient)
            }
        }
    }

    static void topic(javax.jms.Connection connection, String name, Map map, Closure closure) {
        connection.session(map) { session ->
            session.topic(name, map) { jmsDestination ->
                def jmsClient = new JmsClient(jmsDestination, map)
                closure.delegate = session
                closure.call(jmsClient)
            }
        }
    }

    /**
     * Builds a JmsDestination around the raw destination so the producer category method can open
     * a producer and close it after this one message.
     */
    static void send(javax.jms.Session session, javax.jms.Destination dest, javax.jms.Message message) {
        def jmsDest = new JmsDestination(session, dest)
        jmsDest.producer {producer ->
            producer.send(message)
        }
    }

    static void replyTo(javax.jms.Session session, javax.jms.Message msg, javax.jms.Message response) {
        // Copying the request's message ID into the reply's correlation ID lets the requester
        // match replies to requests; the reply goes to the request's JMSReplyTo through send
        // above.
        response.setJMSCorrelationID(msg.getJMSMessageID())
        session.send(msg.getJMSReplyTo(), response)
    }

    static void setJMSReplyTo(javax.jms.Message msg, JmsDestination dest) {
        msg.setJMSReplyTo(dest.destination)
    }

    static void setJMSReplyTo(javax.jms.Message msg, JmsClient client) {
        // The client's destination is a JmsDestination, so its wrapped javax.jms.Destination is
        // taken from there.
        msg.setJMSReplyTo(client.destination.destination)
    }

    // ----------------------------- Convenience Signatures ---------------------

    static void session(javax.jms.Connection connection, Closure closure) {
        // Each convenience form passes a new empty map literal, so defaults stored by get(key,
        // default) never carry over from one call to the next.
        session(connection, [:], closure)
    }

    static void topic(javax.jms.Session session, String name, Closure inClosure) {
        topic(session, name, [:], inClosure)
    }
    
    static void queue(javax.jms.Session session, String name, Closure inClosure) {
        queue(session, name, [:], inClosure)
    }

    static void destination(javax.jms.Session session, String name, Closure closure) {
        destination(session, name, [:], closure)
    }

    static void consumer(JmsDestination jmsDestination, Closure inClosure) {
        consumer(jmsDestination, [:], inClosure)
    }

    static void queue(javax.jms.Connection connection, String name, Closure closure) {
        queue(connection, name, [:], closure)
    }

    static void topic(javax.jms.Connection connection, String name, Closure closure) {
        topic(connection, name, [:], closure)
    }

}
