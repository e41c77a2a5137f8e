/*
 * Reads the properties one configuration needs and returns the node that builds it.
 */
package com.obnevan.connector.client.configuration.tree;

public interface TreeMapping<T> {

    PreparedNode<T> newPreparedNode(PreparationContext context);

}
