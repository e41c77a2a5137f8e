/*
 * Lazily built singleton that owns the snmp4j session and turns configs into targets. The
 * constructor registers a USM with a fresh local engine ID, opens a UDP transport and starts
 * listening, and get builds the singleton once under a lock. createTarget builds a v3 user target,
 * registering the user first, or a v1 community target; createPdu makes the matching empty GET.
 */
package com.obnevan.envoy.snmp.provider;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** One SNMP session, listening on a UDP port of its own, shared by the connector and discovery. */
public final class SnmpProviderImpl implements SnmpProvider {

    private static final int SNMP_PORT = 161;
    /**
     * Read and written only inside the synchronized get, so every access must go through get.
     */
    private static SnmpProviderImpl instance;

    private final Snmp snmp;

    private SnmpProviderImpl() {
        try {
            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            // The USM is registered in the process-wide SecurityModels before the session is
            // built; createTarget adds v3 users to the session's USM.
            SecurityModels.getInstance().addSecurityModel(usm);
            snmp = new Snmp(new DefaultUdpTransportMapping());
            // listen starts receiving on the transport; without it, sends would never see their
            // responses.
            snmp.listen();
        } catch (IOException e) {
            // A failure here propagates out of get and leaves instance null, so the next call to
            // get tries again.
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized SnmpProviderImpl get() {
        if (instance == null) {
            instance = new SnmpProviderImpl();
        }
        return instance;
    }

    @Override
    public Snmp getSnmp() {
        return snmp;
    }

    @Override
    public Target createTarget(Snmp snmp, InetAddress address, SnmpVersion version, long timeout, int retries,
                               Map<ConfigParam, ParamValue> config) {
        AbstractTarget target;
        if (version == SnmpVersion.SNMP_V3) {
            // A missing SNMP_USER becomes an empty user name.
            OctetString user = new OctetString(ConfigParam.SNMP_USER.get(config).getValue(""));
            OctetString authPassword = toOctetString(ConfigParam.SNMP_AUTH_PASSWORD.get(config));
            OctetString privPassword = toOctetString(ConfigParam.SNMP_PRIV_PASSWORD.get(config));
            // Which passwords are set decides the security level: auth needs an auth password, and
            // privacy needs both passwords, so a privacy password alone is ignored. Example: only
            // SNMP_AUTH_PASSWORD set gives AUTH_NOPRIV.
            OID authProtocol = authPassword != null ? AuthSHA.ID : null;
            OID privProtocol = authPassword != null && privPassword != null ? PrivAES128.ID : null;
            // The user is removed and added again on every call, so a later config with other
            // passwords replaces the old entry in the session's USM.
            snmp.getUSM().removeAllUsers(user);
            snmp.getUSM().addUser(user, new UsmUser(user, authProtocol, authPassword, privProtocol,
                    privProtocol != null ? privPassword : null));
            UserTarget userTarget = new UserTarget();
            userTarget.setSecurityName(user);
            userTarget.setSecurityLevel(privProtocol != null ? SecurityLevel.AUTH_PRIV
                    : authProtocol != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
            userTarget.setVersion(SnmpConstants.version3);
            target = userTarget;
        } else {
            CommunityTarget communityTarget = new CommunityTarget();
            // Without SNMP_COMMUNITY the community is "public".
            communityTarget.setCommunity(new OctetString(ConfigParam.SNMP_COMMUNITY.get(config).getValue("public")));
            communityTarget.setVersion(SnmpConstants.version1);
            target = communityTarget;
        }
        // Every target goes to UDP port 161 of the address, whatever the version.
        target.setAddress(new UdpAddress(address, SNMP_PORT));
        target.setTimeout(timeout);
        target.setRetries(retries);
        return target;
    }

    @Override
    public PDU createPdu(SnmpVersion version) {
        // v3 needs a ScopedPDU to carry its context fields; v1 uses a plain PDU.
        PDU pdu = version == SnmpVersion.SNMP_V3 ? new ScopedPDU() : new PDU();
        pdu.setType(PDU.GET);
        return pdu;
    }

    private static OctetString toOctetString(ParamValue<String> value) {
        // An unset password stays null so createTarget can tell it apart from an empty one.
        return value.getValue() != null ? new OctetString(value.getValue()) : null;
    }
}
