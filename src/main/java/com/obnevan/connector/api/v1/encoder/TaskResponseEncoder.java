/*
 * Lets a WebSocket endpoint send and receive TaskResponse objects as binary messages, with one
 * class acting as both encoder and decoder.
 */
package com.obnevan.connector.api.v1.encoder;

import com.obnevan.connector.api.v1.TaskResponse;

import java.nio.ByteBuffer;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.apache.commons.lang3.SerializationUtils;

/** Task responses travel as binary messages: their Java serialization, as ConnectorClient sends them. */
public class TaskResponseEncoder implements Encoder.Binary<TaskResponse<?>>, Decoder.Binary<TaskResponse<?>> {

    @Override
    public ByteBuffer encode(TaskResponse<?> response) {
        return ByteBuffer.wrap(SerializationUtils.serialize(response));
    }

    @Override
    public TaskResponse<?> decode(ByteBuffer bytes) {
        // Borrows TaskDataEncoder.toArray to turn the buffer's remaining bytes into an array
        // before deserializing.
        return SerializationUtils.deserialize(TaskDataEncoder.toArray(bytes));
    }

    @Override
    public boolean willDecode(ByteBuffer bytes) {
        // Accepts any non-null buffer; problems with the content show up as exceptions from
        // decode.
        return bytes != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
