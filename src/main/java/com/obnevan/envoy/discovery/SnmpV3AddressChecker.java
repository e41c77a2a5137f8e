/*
 * The v1 checker with the version set to v3, so probes use a scoped PDU and user-based credentials
 * from the config.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.provider.SnmpProvider;

public class SnmpV3AddressChecker extends SnmpV1AddressChecker {

    public SnmpV3AddressChecker(SnmpProvider snmpProvider) {
        super(snmpProvider, SnmpVersion.SNMP_V3);
    }
}
