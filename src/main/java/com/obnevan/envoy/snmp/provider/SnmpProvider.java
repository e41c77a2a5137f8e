package com.obnevan.envoy.snmp.provider;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;

import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;

public interface SnmpProvider {

    Snmp getSnmp();

    /** The target of a device on the SNMP port, with the credentials of the version from the config. */
    Target createTarget(Snmp snmp, InetAddress address, SnmpVersion version, long timeout, int retries,
                        Map<ConfigParam, ParamValue> config);

    /** An empty GET request of the version. */
    PDU createPdu(SnmpVersion version);
}
