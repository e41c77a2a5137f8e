package com.obnevan.envoy.api.common;

import java.io.Serializable;

/**
 * A parameter read from a device: {@code P} is what the device is asked, {@code R} what it answers.
 */
public interface Param<P, R> extends Serializable {

    P getParameter();

    ParamValue<R> getValidValue(R value);
}
