/*
 * Holds plain public settings, mostly server and key strings set per instance, plus two static
 * relative storage paths; findlocalfiletask reads SERVER_Game as its resource server base.
 */
package com.norvavel.ule.android;

public class Config {

	static public String ULE_CACHE_PATH = "/hqappmarket/Ule/Cache";
	static public String ULE_DOWNLOAD_PATH = "/hqappmarket/Ule/download";

	public String SERVER_Game;
	public String SERVER_ULE;
	public String SERVER_Game_Push;
	public String SERVER_AD;
	public String SERVER_AD_pid;
	public String SERVER_ADTRACK;
	public String INDEX_KEY;
	public String INDEX_KEY2;
	public String INDEX_KEY3;
	public String DEVICETYPE;
	public String PPJ_KEY;
	public String UPDATE_KEY;
	public String CHANNEL;
	public String marketId;
	

}
