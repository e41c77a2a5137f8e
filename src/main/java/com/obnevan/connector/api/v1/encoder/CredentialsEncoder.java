/*
 * Lets a WebSocket endpoint send and receive AgentCredentials as text messages, with one class
 * acting as both encoder and decoder so both ends share one format.
 */
package com.obnevan.connector.api.v1.encoder;

import com.obnevan.connector.api.v1.AgentCredentials;

import java.util.Base64;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.apache.commons.lang3.SerializationUtils;

/** Credentials travel as text: Base64 of their Java serialization. */
public class CredentialsEncoder implements Encoder.Text<AgentCredentials>, Decoder.Text<AgentCredentials> {

    @Override
    public String encode(AgentCredentials credentials) {
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize(credentials));
    }

    @Override
    public AgentCredentials decode(String s) {
        // Reverses encode by Base64 decoding first and then deserializing; malformed Base64 throws
        // IllegalArgumentException.
        return SerializationUtils.deserialize(Base64.getDecoder().decode(s));
    }

    @Override
    public boolean willDecode(String s) {
        // Accepts any non-null message, so a bad payload fails inside decode instead of being
        // passed over.
        return s != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
