package com.obnevan.connector.client.task;

import java.io.Serializable;

/** Where a running task reports its result, progress and end. */
public interface ExecutionContext {

    void reportResult(Serializable result);

    void reportProgress(double progress);

    void flush();

    void succeeded();

    void stopped();

    void failed(Throwable cause);
}
