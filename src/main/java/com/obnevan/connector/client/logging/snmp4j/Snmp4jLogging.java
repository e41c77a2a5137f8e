/*
 * Routes SNMP4J's own logging into java.util.logging, where LoggingConfigurator's levels and
 * handlers apply.
 */
package com.obnevan.connector.client.logging.snmp4j;

import org.snmp4j.log.JavaLogFactory;
import org.snmp4j.log.LogFactory;

public final class Snmp4jLogging {

    private Snmp4jLogging() { }

    public static void configure() {
        LogFactory.setLogFactory(new JavaLogFactory());
    }

}
