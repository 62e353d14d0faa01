/*
 * Holds one static string constant for the DingTalk application ID.
 */
package com.norvitor.bgppl.ddshare;

public class DDConstants {
	 //钉钉分配的应用ID
    public static final String APP_ID = "";
}
