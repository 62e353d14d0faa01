/*
 * Groups WeChat constants. APP_ID is passed to WXAPIFactory by both WeChat entry activities, and
 * the nested ShowMsgActivity strings serve as intent extra keys when a WeChat message is forwarded
 * to the game.
 */
package com.norvitor.bgppl.wxapi;

public class WXConstants {
    public static class ShowMsgActivity {
        public static final String title = "微信信息";
        public static final String message = "信息内容";
        public static final String thumbData = "thumb data";
    }
    
    //微信分配的应用ID
    public static final String APP_ID = "";
    public static final String SECRET = "";
    public static final String PARTNER_NAME = "";
    public static final String PARTNER_ID = "";
    public static final String NOTIFY_URL = "";
    
    public static final String MD5KEY = "";
}
