/*
 * Marks beans that Spring creates only while the WAIT_CONSTANT profile is active.
 */
package com.syleren.ad.loadgen.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.context.annotation.Profile;

@Profile("WAIT_CONSTANT")
@Retention(RetentionPolicy.RUNTIME)
public @interface ConstantWaitTimeEnabled {

}
