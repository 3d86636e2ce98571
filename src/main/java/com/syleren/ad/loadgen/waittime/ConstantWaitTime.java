/*
 * Wait-time provider that returns the same ad.loadgen.waittime value (default 0) from every call
 * to next().
 */
package com.syleren.ad.loadgen.waittime;

import com.syleren.ad.loadgen.config.ConstantWaitTimeEnabled;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@ConstantWaitTimeEnabled
public class ConstantWaitTime implements WaitTimeProvider {

    @Value("${ad.loadgen.waittime:0}")
    private int wait;

    @Override
    public int next() {
        return this.wait;
    }

}
