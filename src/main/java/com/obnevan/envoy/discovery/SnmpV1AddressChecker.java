/*
 * Probes one address with a single SNMP GET of the query param over the provider's session; the
 * version picks the PDU type and the credentials the provider puts on the target.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.provider.SnmpProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/** An address is found when an SNMP GET of the query param gets an answer without error. */
public class SnmpV1AddressChecker implements AddressChecker<OID> {

    private final SnmpProvider snmpProvider;
    private final SnmpVersion version;

    public SnmpV1AddressChecker(SnmpProvider snmpProvider) {
        this(snmpProvider, SnmpVersion.SNMP_V1);
    }

    /**
     * Protected so that a subclass can choose the version; the public constructor fixes v1.
     */
    protected SnmpV1AddressChecker(SnmpProvider snmpProvider, SnmpVersion version) {
        this.snmpProvider = snmpProvider;
        this.version = version;
    }

    @Override
    public boolean check(InetAddress address, long timeout, Param<OID, ?> queryParam,
                         Map<ConfigParam, ParamValue> configParams) throws IOException {
        Snmp snmp = snmpProvider.getSnmp();
        PDU pdu = snmpProvider.createPdu(version);
        pdu.add(new VariableBinding(queryParam.getParameter()));
        // No retries: each address gets only the given timeout, and the synchronous snmp4j send
        // waits until an answer arrives or the timeout ends.
        ResponseEvent event = snmp.send(pdu, snmpProvider.createTarget(snmp, address, version, timeout, 0, configParams));
        // A timeout leaves the response null and counts as not found, and so does any error
        // status, such as noSuchName.
        return event.getResponse() != null && event.getResponse().getErrorStatus() == PDU.noError;
    }
}
