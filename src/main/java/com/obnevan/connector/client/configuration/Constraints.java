/*
 * Checks one prepared property, records any problem in the CreationContext and returns whether the
 * build may go on.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.connector.client.configuration.tree.CreationContext;
import com.obnevan.connector.client.configuration.tree.NodeProperty;

final class Constraints {

    private Constraints() { }

    static boolean optional(CreationContext context, NodeProperty<?> property) {
        // An unset property passes; only a value that is present but failed to parse adds an
        // error.
        if (property.isSet() && !property.isValid()) {
            context.addError("Invalid value of property " + property.getName() + ": " + property.getError());
            return false;
        }
        return true;
    }

    static boolean required(CreationContext context, NodeProperty<?> property) {
        // A missing value adds one error and stops, so an absent property is never reported as
        // invalid as well.
        if (!property.isSet()) {
            context.addError("Missing required property " + property.getName());
            return false;
        }
        return optional(context, property);
    }

}
