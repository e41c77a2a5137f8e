/*
 * SNMP versions a config can choose; the provider and connector treat every value other than
 * SNMP_V3 as v1.
 */
package com.obnevan.envoy.api.common;

public enum SnmpVersion {
    SNMP_V1,
    SNMP_V3
}
