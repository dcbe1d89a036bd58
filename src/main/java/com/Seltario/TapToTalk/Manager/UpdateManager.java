/*
 * Contacts the backend login endpoint, parses its XML reply into a SimpleResponse, and uses the
 * reply to decide whether a newer album must be fetched. syncData builds the request from the
 * account and the published stamp of the album already on disk. needUpate loads the local album
 * into storage when the account has no home pictures and reports whether the server offers an
 * update. downloadAlbum downloads the offered zip into the account's working folder and unpacks it
 * there. It then parses the album again and replaces the stored pictures of that account.
 */
package com.Seltario.TapToTalk.Manager;

import android.app.Activity;

import com.Seltario.TapToTalk.Constants;
import com.Seltario.TapToTalk.DownloadTask;
import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Model.SimpleResponse;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.Util.BaseSAXHandler;
import com.Seltario.TapToTalk.Util.FileUtil;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpdateManager {

	public interface IDownloadListener {
		void onInfo(String msg);
	}

	public static boolean isInValidPass(User loginAcc,
			Activity activity) {
		// Sends an empty stamp. A null response from a network or parse failure counts as a valid
		// password, and only the message code "MYP0139" marks it invalid.
		SimpleResponse simpleResponse = syncData(loginAcc, "",
				activity);
		return simpleResponse != null
				&& "MYP0139".equals(simpleResponse.getMsgCode());
	}

	public static SimpleResponse syncData(User loginAcc, String ticket,
			Activity activity) {
		Log.d("Sync with account: " + loginAcc.getTaptotalkId()
				+ " timestamp: " + ticket);
		List<NameValuePair> postParameters = Utils.getParams(loginAcc,
				ticket);
		// The server comes from the CURRENT_SERVER setting with default 0, and any value outside 0
		// to 2 falls back to the same URL as 0.
		int currentEnviroment = SettingManager.getInstance().getInteger(
				SettingManager.CURRENT_SERVER, 0, activity);
		String loginURL = null;
		switch (currentEnviroment) {
		// 0 = prod, 1 = test, 2 = dev
		case 0:
			loginURL = "https://prod.app-backend.example/api/login";
			break;

		case 1:
			loginURL = "https://test.app-backend.example/api/login";
			break;

		case 2:
			loginURL = "https://dev.app-backend.example/api/login";
			break;

		default:
			loginURL = "https://prod.app-backend.example/api/login";
			break;
		}

		InputStream stream = Invoker.invoke(loginURL, postParameters);
		// A null stream ends here with null, which every caller reads as no update needed.
		if (stream == null) {
			return null;
		}
		try {
			final SimpleResponse res = new SimpleResponse();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// keep external entities of the server response from being resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			BaseSAXHandler baseSAXHandler = new BaseSAXHandler() {
				@Override
				protected void onStartElement(String path, String name) {
					Log.d("Start Path: " + path + " Name:" + name);
				}

				@Override
				protected void onEndElement(String path, String name, String data) {
					Log.d("End Path: " + path +" Name:" + name + " Text:" + data);
					// Fields are matched by their full element path, so a tag with the same name
					// outside /response/head is only logged.
					if ("/response/head/url".equals(path)) {
						res.setUrl(data);
					} else if ("/response/head/result".equals(path)) {
						res.setResult(data);
					} else if ("/response/head/name".equals(path)) {
						res.setName(data);
					} else if ("/response/head/ticket".equals(path)) {
						res.setTicket(data);
					} else if ("/response/head/messagecode".equals(path)) {
						res.setMsgCode(data);
					} else if ("/response/head/message".equals(path)) {
						res.setMsg(data);
						// Exactly this message, in any case, is replaced with the shorter text.
						if (data != null
								&& data.equalsIgnoreCase("Need to update TTT app from Apple store.")) {
							res.setMsg("Need to update TapToTalk app");
						}
					}
				}
			};
			xr.setContentHandler(baseSAXHandler);
			xr.parse(new InputSource(stream));

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean needUpate(IStorage storage, Activity activity) {
		if (storage != null) {
			try {
				User acc = storage.getCurrentAccount();

				Album alb = PictureManager.parseAlbum(activity, acc.getTaptotalkId());

				List<Picture> data = storage.getAlbums(acc.getTaptotalkId());
				// Storage is filled from the local album only when the account has no home
				// pictures and storage is still open, so existing rows are not added twice.
				if (alb != null && !storage.isClosed() && (data == null || data.size()<=0)) {
					alb.setId(acc.getTaptotalkId());
					storage.add(alb.getPictures(),  acc.getTaptotalkId());
				}
				// Demo accounts never contact the server, so for them this method always returns
				// false.
				if (!acc.isDemo()) {
					SimpleResponse response = syncData(
							acc,
							alb != null ? alb.getPublished()
									: null, activity);

					// An update is needed only when the result is "1" and the URL is not empty;
					// for example, result "1" with URL "" returns false. Any exception above is
					// swallowed and also returns false.
					if (response != null
							&& "1".equals(response.getResult())
							&& response.getUrl() != null
							&& response.getUrl().length() > 0) {
						Log.d("need update... restart app");
						return true;
					}
				}
			} catch (Exception ex) {

			}

		}
		return false;
	}
	
	public static Album downloadAlbum(IStorage storage, Activity activity,
			IDownloadListener listener) {
		// Check for updates
		User acc = storage.getCurrentAccount();
		String accountId = acc.getTaptotalkId();
		Album alb = PictureManager.parseAlbum(activity, accountId);
		// With no album on disk, the stamp sent is "".
		SimpleResponse response = syncData(acc, alb == null ? ""
				: alb.getPublished(), activity);
		boolean needDownload = response != null && "1".equals(response.getResult())
				&& response.getUrl() != null && response.getUrl().length() > 0;
		if (needDownload) {
			String path = FileUtil.getWorkingPath(activity,
					accountId) + File.separator
					+ Constants.ALBUM_ZIP_FILE_NAME;
			File desFile = new File(path);
			DownloadTask task = new DownloadTask(activity, response.getUrl(),
					Utils.getParams(acc, ""), path) {

				@Override
				protected void postMessage(String msg) {
					if (listener != null)
						listener.onInfo(msg);
				}
			};
			// Whether the download worked is judged by the extraction below: a missing or
			// unreadable zip makes ZipFile throw IOException, and extracted stays false.
			task.worker();
			String folder = FileUtil.getWorkingPath(activity,
					accountId);
			boolean extracted = false;
			try {
				ZipFile zipFile = new ZipFile(path);
				extracted = FileUtil.unzip(zipFile, folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The zip is deleted whether or not extraction worked. On failure null is returned,
			// not the old album, and storage is left untouched.
			desFile.delete();
			if (!extracted) {
				return null;
			}
			alb = PictureManager.parseAlbum(activity, 
					accountId);
			if (alb != null && !storage.isClosed()) {
				alb.setId(accountId);
				// The account's pictures are deleted before the new ones are added, so pictures
				// that are no longer in the album don't remain.
				storage.reset(accountId);
				storage.add(alb.getPictures(), accountId);
			}
		}
		// When no download is needed, the album parsed from disk is returned, and it may be null.
		return alb;
	}

}
