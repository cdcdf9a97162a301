/*
 * Builds the text placed before a thread subject from its read-permission value; a null value
 * gives "权限null".
 */
package com.rallevel.zuanke8.util;

public class PermissionFormatter {

	/**
	 * The prefix the lists paint white in front of a subject, so the read-permission badge laid
	 * over the title's start does not cover text: "20" gives "权限20", 4 characters.
	 */
	public static String format(String readperm) {
		return "权限" + readperm;
	}
}
