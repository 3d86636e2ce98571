package com.syleren.ad.loadgen.waittime;

/**
 * Supplies a wait time; each call to next() returns the current value.
 */
public interface WaitTimeProvider {

    int next();

}
