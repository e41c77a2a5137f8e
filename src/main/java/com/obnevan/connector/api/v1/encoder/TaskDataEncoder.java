/*
 * Lets a WebSocket endpoint send and receive TaskData as binary messages, with one class acting as
 * both encoder and decoder.
 */
package com.obnevan.connector.api.v1.encoder;

import com.obnevan.connector.api.v1.TaskData;

import java.nio.ByteBuffer;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.apache.commons.lang3.SerializationUtils;

/** Tasks travel as binary messages: their Java serialization. */
public class TaskDataEncoder implements Encoder.Binary<TaskData<?>>, Decoder.Binary<TaskData<?>> {

    @Override
    public ByteBuffer encode(TaskData<?> taskData) {
        return ByteBuffer.wrap(SerializationUtils.serialize(taskData));
    }

    @Override
    public TaskData<?> decode(ByteBuffer bytes) {
        return SerializationUtils.deserialize(toArray(bytes));
    }

    @Override
    public boolean willDecode(ByteBuffer bytes) {
        return bytes != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }

    /**
     * Copies the bytes between the buffer's position and its limit and moves the position to the
     * limit. TaskResponseEncoder reuses this method, so a change here affects both decoders.
     * Example: a buffer at position 4 with limit 10 yields a 6-byte array.
     */
    static byte[] toArray(ByteBuffer bytes) {
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        return array;
    }
}
