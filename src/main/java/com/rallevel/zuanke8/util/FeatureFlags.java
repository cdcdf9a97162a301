/*
 * Holds one global switch, true by default, that any code can reassign.
 */
package com.rallevel.zuanke8.util;

public class FeatureFlags {
    public static boolean enabled = true;
}
