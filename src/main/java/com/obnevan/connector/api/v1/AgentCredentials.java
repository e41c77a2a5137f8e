/*
 * Holds what an agent presents when it connects: a certificate string, a version, its local
 * networks and extra named parameters. All fields are final, and the class is Serializable so
 * CredentialsEncoder can carry it as text.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AgentCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String certificate;
    private final String version;
    private final Set<String> localNetworks;
    private final Map<String, String> additionalParams;

    public AgentCredentials(String certificate, String version, Set<String> localNetworks, Map<String, String> additionalParams) {
        this.certificate = certificate;
        this.version = version;
        // Copies both collections, so later changes to the caller's set or map do not reach this
        // object; a null set or map throws NullPointerException here.
        this.localNetworks = new HashSet<>(localNetworks);
        this.additionalParams = new HashMap<>(additionalParams);
    }

    public String getCertificate() {
        return certificate;
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getLocalNetworks() {
        return localNetworks;
    }

    public Map<String, String> getAdditionalParams() {
        return additionalParams;
    }
}
