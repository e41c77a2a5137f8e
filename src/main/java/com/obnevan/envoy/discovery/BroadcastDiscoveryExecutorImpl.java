/*
 * Performs SNMP discovery over a broadcast address. It takes the first broadcast range in the
 * request and sends one SNMPv1 GET for the query parameter. It collects the sender address of
 * every clean reply. Replies arrive on snmp4j's callback and go into a synchronized list while the
 * calling thread waits on a latch. When the wait ends, the found addresses go to the listener and
 * onFinish is called, and both failure paths also end in onFinish.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.discovery.BroadcastRangeImpl;
import com.obnevan.envoy.snmp.provider.SnmpProvider;
import com.obnevan.envoy.snmp.provider.SnmpProviderImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class BroadcastDiscoveryExecutorImpl implements DiscoveryExecutor {
    private static final Logger LOGGER = Logger.getLogger(BroadcastDiscoveryExecutorImpl.class.getName());

    private final SnmpProvider snmpProvider = SnmpProviderImpl.get();

    @Override
    public void perform(Executor executor, InternalDiscoveryRequest request) {
        // Only the first broadcast range counts; with none, nothing is sent and the listener is
        // never called.
        BroadcastRangeImpl range = getRange(request.getRange());
        if (range != null) {
            // Only the range's first address is used as the broadcast target.
            String address = range.iterator().next();
            try {
                InetAddress inetAddress = InetAddress.getByName(address);
                Snmp snmp = snmpProvider.getSnmp();

                // The version is fixed at SNMP_V1 here, whatever SNMP version the config names.
                Target target = snmpProvider.createTarget(
                        snmp, inetAddress, SnmpVersion.SNMP_V1, request.getTimeout(), 0, request.getConfigParams());

                PDU pdu = new PDU();
                pdu.add(new VariableBinding(request.getQueryParam().getParameter()));
                pdu.setType(PDU.GET);

                List<InetAddress> results = Collections.synchronizedList(new LinkedList<>());
                CountDownLatch latch = new CountDownLatch(1);
                // Every device answering the broadcast is collected; an error or the timeout ends the wait
                snmp.send(pdu, target, null, event -> {
                    if (event.getError() == null && event.getResponse() != null
                            && event.getResponse().getErrorStatus() == 0
                            && event.getPeerAddress() instanceof UdpAddress) {
                        results.add(((UdpAddress) event.getPeerAddress()).getInetAddress());
                    } else {
                        latch.countDown();
                    }
                });

                // The wait lasts at most five times the request timeout, so a 1000 ms timeout
                // waits up to 5000 ms. The return value is ignored, so reaching the limit still
                // reports whatever was gathered.
                latch.await(5L * request.getTimeout(), TimeUnit.MILLISECONDS);

                InternalDiscoveryRequest.InternalListener listener = request.getListener();
                // Addresses are reported only after the wait, in arrival order, and a device that
                // answers twice is reported twice.
                results.forEach(listener::onFound);
                listener.onFinish();
            } catch (UnknownHostException e) {
                LOGGER.log(Level.WARNING, "Couldn't resolve hostname " + address, e);
                // Resolution failures still call onFinish, like the generic failure path below, so
                // the listener always gets its finish signal.
                request.getListener().onFinish();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected exception checking " + address, e);
                request.getListener().onFinish();
            }
        }
    }

    /**
     * Returns the first BroadcastRangeImpl in stream order, or null when the request has none.
     */
    private BroadcastRangeImpl getRange(Collection<AddressRange> ranges) {
        return (BroadcastRangeImpl) ranges.stream().filter(r -> r instanceof BroadcastRangeImpl)
                .findFirst().orElse(null);
    }
}
