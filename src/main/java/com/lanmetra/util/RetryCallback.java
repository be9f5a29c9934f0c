/*
 * Declares one no-argument method, so implementations can be written as lambdas.
 */
package com.lanmetra.util;

public interface RetryCallback {
    void onRetry();
}
