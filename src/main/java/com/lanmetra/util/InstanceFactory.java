/*
 * Wraps the ApplicationInstance constructor, making a new instance for the given app key on every
 * call.
 */
package com.lanmetra.util;

public class InstanceFactory {
    public static ApplicationInstance create(String appKey) {
        return new ApplicationInstance(appKey);
    }
}
