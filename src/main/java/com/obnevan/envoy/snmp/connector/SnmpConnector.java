/*
 * Serves the SNMP params of a client read. getSupported keeps only the SnmpParam instances.
 * retrieveParameters sends all of them to the host from the config, v1 when SNMP_VERSION is unset,
 * and maps each returned binding back to its param. Any failure to get a clean answer becomes a
 * NoResponseException.
 */
package com.obnevan.envoy.snmp.connector;

import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.client.HostnameResolver;
import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.api.common.snmp.SnmpParam;
import com.obnevan.envoy.snmp.provider.SnmpProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/** Reads SNMP params with one GET to the device, v1 or v3 by SNMP_VERSION. */
public class SnmpConnector implements Connector<OID, Variable> {

    /**
     * Three seconds per try with one retry, so a silent device costs about six seconds before the
     * read fails.
     */
    private static final int TIMEOUT = 3_000;
    private static final int RETRIES = 1;

    private static final Logger LOGGER = Logger.getLogger(SnmpConnector.class.getName());

    private final SnmpProvider snmpProvider;

    public SnmpConnector(SnmpProvider snmpProvider) {
        this.snmpProvider = snmpProvider;
    }

    @Override
    public Collection<Param<OID, Variable>> getSupported(Collection<Param> params) {
        // Collecting into a set drops duplicates by equals; SnmpParam does not override equals, so
        // only the same instance given twice collapses.
        return params.stream().filter(SnmpParam.class::isInstance).map(SnmpParam.class::cast).collect(Collectors.toSet());
    }

    @Override
    public ConnectorResult<OID, Variable> retrieveParameters(Collection<? extends Param<OID, Variable>> params,
                                                             Map<ConfigParam, ParamValue> configParams) throws NoResponseException {
        // HOSTNAME wins over IP_ADDRESS; with neither set the host is null, and getByName resolves
        // null to the loopback address.
        String host = HostnameResolver.getFromConfig(configParams);
        SnmpVersion version = ConfigParam.SNMP_VERSION.get(configParams).getValue(SnmpVersion.SNMP_V1);
        PDU response;
        try {
            Snmp snmp = snmpProvider.getSnmp();
            PDU pdu = snmpProvider.createPdu(version);
            params.forEach(p -> pdu.add(new VariableBinding(p.getParameter())));
            ResponseEvent event = snmp.send(pdu, snmpProvider.createTarget(
                    snmp, InetAddress.getByName(host), version, TIMEOUT, RETRIES, configParams));
            response = event.getResponse();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            throw new NoResponseException("No response from address: " + host);
        }
        // A null response means the timeout ran out on every try.
        if (response == null) {
            throw new NoResponseException("No response from address: " + host);
        }
        // Any error status fails the whole read, even when only one OID caused it.
        if (response.getErrorStatus() != PDU.noError) {
            throw new NoResponseException("Error from address " + host + ": " + response.getErrorStatusText());
        }
        Map<Param<OID, Variable>, ParamValue<Variable>> result = new HashMap<>();
        for (Param<OID, Variable> p : params) {
            // Bindings are matched by OID rather than by position, and a param with no matching
            // binding is left out. Example: two OIDs asked and one returned gives a map with one
            // entry.
            VariableBinding binding = response.getVariableBindings().stream()
                    .filter(vb -> vb.getOid().equals(p.getParameter())).findFirst().orElse(null);
            if (binding != null) {
                result.put(p, p.getValidValue(binding.getVariable()));
            }
        }
        return new ConnectorResult<>(result, configParams);
    }

    /**
     * Nothing to release, because the SNMP session belongs to the provider.
     */
    @Override
    public void shutdown() {
    }
}
