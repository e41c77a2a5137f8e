/*
 * Typed keys for request config maps. Each constant puts itself into BY_NAME as it is built. Since
 * equals is not overridden, map lookups match by identity, and readResolve keeps that working
 * after deserialization. get reads a key's value from a config map, and getValidValue parses a
 * string into a typed value.
 */
package com.obnevan.envoy.api.common;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A setting of a request to a device. The constants are the only instances: a deserialized one resolves to its constant.
 */
public final class ConfigParam<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * This map must be declared above the constants: static fields are set up in text order, so
     * the map has to exist before each constructor registers itself in it.
     */
    private static final Map<String, ConfigParam<?>> BY_NAME = new HashMap<>();

    public static final ConfigParam<String> IP_ADDRESS = new ConfigParam<>("IP_ADDRESS", s -> s);
    public static final ConfigParam<String> LINK_LOCAL_IP_ADDRESS = new ConfigParam<>("LINK_LOCAL_IP_ADDRESS", s -> s);
    public static final ConfigParam<String> HOSTNAME = new ConfigParam<>("HOSTNAME", s -> s);
    public static final ConfigParam<SnmpVersion> SNMP_VERSION = new ConfigParam<>("SNMP_VERSION", SnmpVersion::valueOf);
    /** SNMP v1 community. */
    public static final ConfigParam<String> SNMP_COMMUNITY = new ConfigParam<>("SNMP_COMMUNITY", s -> s);
    /** SNMP v3 user; its authentication is SHA and its privacy AES-128. */
    public static final ConfigParam<String> SNMP_USER = new ConfigParam<>("SNMP_USER", s -> s);
    public static final ConfigParam<String> SNMP_AUTH_PASSWORD = new ConfigParam<>("SNMP_AUTH_PASSWORD", s -> s);
    public static final ConfigParam<String> SNMP_PRIV_PASSWORD = new ConfigParam<>("SNMP_PRIV_PASSWORD", s -> s);

    private final String name;
    /**
     * The field is transient because the lambdas and method references used here are not
     * serializable; a deserialized copy never needs it, since readResolve replaces it with the
     * constant, which still has its parser.
     */
    private final transient Function<String, T> parser;

    private ConfigParam(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
        BY_NAME.put(name, this);
    }

    @SuppressWarnings("unchecked")
    public ParamValue<T> get(Map<ConfigParam, ParamValue> config) {
        ParamValue<T> value = config.get(this);
        // A missing key yields a ParamValue that holds null rather than null itself, so callers
        // can chain getValue(default), as HostnameResolver does.
        return value != null ? value : new ParamValue<>(null);
    }

    public ParamValue<T> getValidValue(String value) {
        return new ParamValue<>(parser.apply(value));
    }

    public String getName() {
        return name;
    }

    private Object readResolve() throws ObjectStreamException {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
