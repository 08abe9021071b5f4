package com.evtator.support.testing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration to use for tests.
 *
 * Allows to set a timeout for the test execution of the annotated test class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TestingConfig {

    /**
     * Configures the timeout in seconds.
     *
     * @return the timeout to use, in seconds.
     */
    int executionTimeoutSeconds();
}
