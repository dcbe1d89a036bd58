/*
 * Shared constants: storage paths, the album archive name, server login addresses, a help page
 * address, and string keys for settings and for passing an album between activities.
 */
package com.Seltario.TapToTalk;

public class Constants {
	public static final String ALBUM_DETAIL_PATH = "/TapToTalk/TapToTalk.xml";
	public static final String ALBUM_ZIP_FILE_NAME = "iMyAlbums.zip";	
	public static final String MORE_PATH = "/Android/data/com.Seltario.TapToTalk/files/";
	public static final String MP_MORE_PATH = "/Android/data/com.Seltario.MPTapToTalk/files/";
	
	public static final int CELL_PADDING = 5;
	
	public static final String URL_TEST = "https://test.app-service.example/api/login";
	public static final String URL_DEV = "https://dev.app-service.example/api/login";
	public static final String URL_PRODUCT = "https://prod.app-service.example/api/login";

	
	public static final String LINK_LEARN_MORE = "http://www.vendor-site.example/androidfaqs.aspx";
	
	/**
	 * Compared with account ids and album ids to detect the demo album.
	 */
	public static final String DEMO_ALBUM_ID ="demo";
	
	public static final String RUN_WITH_ACCOUNT_ID ="RunWithAccountId";
	/**
	 * Names both the intent extra and, inside that bundle, the serialized album;
	 * RUN_WITH_ACCOUNT_ID holds the id.
	 */
	public static final String KEY_START_WITH_ACCOUNT_ID = "account_id";
	
	/**
	 * Sent with every album service request and shown in the progress texts.
	 */
	public static final String CLIENT_VERSION_ID = "3.0.3";
	
	/**
	 * Setting keys written when a picture is tapped and read at startup for start screens 1 and 2.
	 */
	public static final String CURRENT_TOP_ALBUM_ID = "CURRENT_TOP_ALBUM_ID";
	
	public static final String CURRENT_TOP_PICTURE_ID = "CURRENT_PICTURE_ID";
}
