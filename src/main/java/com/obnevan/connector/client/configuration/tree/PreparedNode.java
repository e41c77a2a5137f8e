/*
 * Builds a configuration object from properties that are already prepared, recording problems in
 * the given context.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.Optional;

@FunctionalInterface
public interface PreparedNode<T> {

    Optional<T> create(CreationContext context);

}
