/*
 * Performs unicast discovery. Every address of every non-broadcast range goes to the executor as
 * its own task, one task per request interval. Each task asks the SNMP checker chosen by the
 * configured version whether that address answers the query parameter. All tasks share one atomic
 * counter, which drives progress reports and the single onFinish call.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.discovery.BroadcastRangeImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.snmp4j.smi.OID;

public class DiscoveryExecutorImpl implements DiscoveryExecutor {

    private static final Logger LOGGER = Logger.getLogger(DiscoveryExecutorImpl.class.getName());

    private final Map<SnmpVersion, AddressChecker<OID>> checkers;

    DiscoveryExecutorImpl(Map<SnmpVersion, AddressChecker<OID>> checkers) {
        this.checkers = checkers;
    }

    @Override
    public void perform(Executor executor, InternalDiscoveryRequest request) throws InterruptedException {
        // When no SNMP version is configured, it defaults to SNMP_V1.
        SnmpVersion version = ConfigParam.SNMP_VERSION.get(request.getConfigParams())
                .getValue(SnmpVersion.SNMP_V1);

        // Any version without its own checker falls back to the v1 checker.
        AddressChecker<OID> checker = checkers.getOrDefault(version, checkers.get(SnmpVersion.SNMP_V1));
        // Every completed check increments this counter once, whether it found the address, missed
        // it or failed.
        AtomicInteger currentIndex = new AtomicInteger(0);

        try {
            // Broadcast ranges are skipped here.
            List<AddressRange> ranges = request.getRange().stream()
                    .filter(r -> !(r instanceof BroadcastRangeImpl))
                    .collect(Collectors.toList());

            for (AddressRange range : ranges) {
                for (String addressString : range) {
                    // The loop variable is captured per iteration, so each task checks its own
                    // address.
                    executor.execute(() -> doCheck(checker, request, addressString, currentIndex));
                    // Submission is paced. With a 50 ms interval and 200 addresses, submitting
                    // takes at least 10 s, and an interrupt during the sleep stops submission and
                    // propagates.
                    Thread.sleep(request.getInterval());
                }
            }
        } catch (RejectedExecutionException e) {
            LOGGER.log(Level.FINE, "Exception sending discovery task", e);
        }
    }

    private void doCheck(AddressChecker<OID> checker, InternalDiscoveryRequest request,
                         String addressString, AtomicInteger index) {
        try {
            InetAddress address = InetAddress.getByName(addressString);
            boolean result = checker.check(
                    address,
                    request.getTimeout(),
                    request.getQueryParam(),
                    request.getConfigParams()
            );

            if (result) {
                request.getListener().onFound(address);
            }
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, "Couldn't resolve hostname " + addressString, e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception checking " + addressString, e);
        }

        // Progress is completed divided by count. With count 4, the third task to finish reports
        // 0.75 and the fourth reports 1.0 and calls onFinish. Tasks can finish in any order, so
        // whichever ends last makes the call.
        Integer current = index.incrementAndGet();
        request.getListener().onProgress(current.doubleValue() / request.getCount());
        if (current.intValue() == request.getCount()) {
            request.getListener().onFinish();
        }
    }
}
