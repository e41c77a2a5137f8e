/*
 * SNMP kind of param: its parameter is the OID to GET and its value is the Variable the device
 * returns for it; SnmpConnector claims params by this class.
 */
package com.obnevan.envoy.api.common.snmp;

import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/** An SNMP object of a device, read by its OID. */
public final class SnmpParam implements Param<OID, Variable> {

    private static final long serialVersionUID = 1L;

    private final OID oid;

    public SnmpParam(OID oid) {
        this.oid = oid;
    }

    @Override
    public OID getParameter() {
        return oid;
    }

    @Override
    public ParamValue<Variable> getValidValue(Variable value) {
        return new ParamValue<>(value);
    }

    @Override
    public String toString() {
        // Prints the OID in dotted numeric form.
        return oid.toDottedString();
    }
}
