/*
 * Named task type references, each obtained once from TaskTypeReference.get; the private
 * constructor stops anyone from instantiating this holder.
 */
package com.obnevan.connector.api.v1;

public class TaskTypeReferences {

    public static final TaskTypeReference QUERY = TaskTypeReference.get("QUERY");
    public static final TaskTypeReference DISCOVER = TaskTypeReference.get("DISCOVER");

    public static final TaskTypeReference REMOTE_PANEL = TaskTypeReference.get("REMOTE_PANEL");

    private TaskTypeReferences() {}

}
