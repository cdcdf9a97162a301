/*
 * Holds the custom permission string for push messages, in a nested class.
 */
package com.rallevel.zuanke8;

public final class Permissions {
    public static final class JpushPermissions {
        public static final String MESSAGE_PERMISSION = "com.rallevel.zuanke8.permission.JPUSH_MESSAGE";
    }
}
