/*
 * Reads album descriptions in an XML format rooted at taptotalk into an Album that holds its
 * options and a flat list of Pictures, and imports zipped album content into an account's working
 * directory. An import opens the zip, parses its TapToTalk/TapToTalk.xml entry, parses the
 * account's local album file if one exists, and compares the two published values. Only when there
 * is no local album or the zip's value sorts later is the working directory wiped and refilled
 * from the zip. Parse failures yield null, and an import reports false both for failures and when
 * no update is needed.
 */
package com.Seltario.TapToTalk.Manager;

import android.app.Activity;
import android.content.Context;

import com.Seltario.TapToTalk.Constants;
import com.Seltario.TapToTalk.Interface.IInfo;
import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.AlbumOption;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Util.BaseSAXHandler;
import com.Seltario.TapToTalk.Util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PictureManager {
	
	/**
	 * Reads the album file at the account's working path plus ALBUM_DETAIL_PATH; returns null when
	 * the file is missing or reading it throws.
	 */
	public static Album parseAlbum(Context context, final String accountId) {
		String workingPath = FileUtil.getWorkingPath(context, accountId);
		String xmlPath = workingPath + Constants.ALBUM_DETAIL_PATH;
		File xmlFile = new File(xmlPath);
		Album album = null;
		if (!xmlFile.exists()) {
			Log.d("xmlFile is not existed: " + xmlPath);
		} else {
			InputStream fis;
			try {
				fis = new FileInputStream(xmlFile);
				// The stream overload catches I/O and SAX errors itself, so only runtime errors,
				// such as a non-numeric id, reach the catch below, which logs them and leaves
				// album null.
				album = PictureManager.parseAlbum(fis, accountId);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return album;
	}

	/**
	 * Returns null on I/O, SAX or parser configuration errors. A NumberFormatException from
	 * parsing a numeric field is not caught here. With a null accountId the pictures get no
	 * account id.
	 */
	public static Album parseAlbum(InputStream in, final String accountId) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			final Album album = new Album();
			final List<Picture> pictures = new ArrayList<Picture>();
			// The list is attached before parsing so the end handler can append into
			// album.getPictures() as each picture closes.
			album.setPictures(pictures);

			BaseSAXHandler xh = new BaseSAXHandler() {
				// Picture currently being filled, shared by the start and end callbacks; a new one
				// is created at each album or picture start tag, and every field tag writes into
				// it.
				private Picture picture;

				@Override
				protected void onStartElement(String path, String name) {
					// Option end tags call album.getOption(), so they depend on this start tag
					// having created the AlbumOption first.
					if ("/taptotalk/options".equals(path)) {
						AlbumOption option = new AlbumOption();
						album.setOption(option);
					} else {
						if ("/taptotalk/albums/album".equals(path)) {
							// This is not the exact delcaring which contain it,
							// has to assume: children is always show after <id,
							// title, caption, text, icon, sound, link,
							// numofchildren>
							picture = new Picture();
							// This is an album, take all as parent
							picture.setHome(true);
							if (accountId != null) {
								picture.setAccountId(accountId);
							}
						} else if ("/taptotalk/pictures/picture".equals(path)) {
							picture = new Picture();
							if (accountId != null) {
								picture.setAccountId(accountId);
							}
						} else if ("/taptotalk/albums/album/children".equals(
								path) || "/taptotalk/pictures/picture/children"
								.equals(path)) {
							// Child end tags append to this list, so the children start tag has to
							// come before its child tags.
							picture.setChilds(new ArrayList<Integer>());
						}
					}
				}

				@Override
				protected void onEndElement(String path, String name, String txt) {
					// <taptotalk>
					if ("/taptotalk/id".equals(path)) {
						album.setId(txt);
					} else if ("/taptotalk/name".equals(path)) {
						album.setName(txt);
					} else if ("/taptotalk/publisheddate".equals(path)) {
						album.setPublished(txt);
					} else if ("/taptotalk/version".equals(path)) {
						album.setVersion(txt);
					} else if ("/taptotalk/copyright".equals(path)) {
						album.setCopyright(txt);
					}
					// <options>
					else if ("/taptotalk/options/textdisplay".equals(path)) {
						// These flags are true only when the text is exactly "1"; any other text,
						// including "true" or an empty string, gives false.
						album.getOption().setTextDisplay("1".equals(txt));
					} else if ("/taptotalk/options/startscreen".equals(path)) {
						// Parsed as an int, so non-numeric text throws out of the parse.
						album.getOption().setStartScreen(Integer.parseInt(txt));
					} else if ("/taptotalk/options/texttoggle".equals(path)) {
						album.getOption().setTextToggle("1".equals(txt));
					} else if ("/taptotalk/options/notopic".equals(path)) {
						album.getOption().setNoTopPic("1".equals(txt));
					} else if ("/taptotalk/options/mutebutton".equals(path)) {
						album.getOption().setMuteButton("1".equals(txt));
					} else if ("/taptotalk/options/captionposition"
							.equals(path)) {
						album.getOption().setCaptionPosition(txt);
					} else {
						// Albums and Pictures are very similar
						if ("/taptotalk/albums/album/id".equals(path)
								|| "/taptotalk/pictures/picture/id".equals(path)) {
							picture.setId(Integer.parseInt(txt));
						} else if ("/taptotalk/albums/album/title"
								.equals(path)
								|| "/taptotalk/pictures/picture/title"
										.equals(path)) {
							picture.setTitle(txt);
						} else if ("/taptotalk/albums/album/caption".equals(path)
								|| "/taptotalk/pictures/picture/caption"
										.equals(path)) {
							picture.setCaption(txt);
						} else if ("/taptotalk/albums/album/text".equals(path)
								|| "/taptotalk/pictures/picture/text"
										.equals(path)) {
							picture.setText(txt);
						} else if ("/taptotalk/albums/album/icon".equals(path)
								|| "/taptotalk/pictures/picture/icon"
										.equals(path)) {
							picture.setIcon(txt);
						} else if ("/taptotalk/albums/album/sound".equals(path)
								|| "/taptotalk/pictures/picture/sound"
										.equals(path)) {
							picture.setSound(txt);
						} else if ("/taptotalk/albums/album/link".equals(path)
								|| "/taptotalk/pictures/picture/link"
										.equals(path)) {
							picture.setLink(txt);
						} else if ("/taptotalk/albums/album/numofchildren"
								.equals(path)
								|| "/taptotalk/pictures/picture/numofchildren"
										.equals(path)) {
							picture.setNumofchildren(Integer.parseInt(txt));
						} else if ("/taptotalk/albums/album/children/child"
								.equals(path)
								|| "/taptotalk/pictures/picture/children/child"
										.equals(path)) {
							Log.d("Add child for pic: " + picture.getId());
							// For children containing the child values 7 and 9, the list becomes
							// [7, 9] in document order.
							picture.getChilds().add(Integer.parseInt(txt));
						} else if ("/taptotalk/albums/album".equals(path)) {
							// Make the picture correct after parse
							picture.invalidateChilds();
							// Albums and pictures go into the same list in document order; albums
							// are told apart only by the home flag set at their start tag.
							album.getPictures().add(picture);
						} else if ("/taptotalk/pictures/picture".equals(path)) {
							// Make the picture correct after parse
							picture.invalidateChilds();
							album.getPictures().add(picture);
						}
					}
				}
			};
			xr.setContentHandler(xh);
			xr.parse(new InputSource(in));
			return album;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true only when the zip holds the album entry, the local album is missing or older,
	 * and extraction succeeds; every other outcome, including exceptions, gives false. currentUser
	 * must be non-null, and the activity serves both as the Context for paths and as an optional
	 * progress sink.
	 */
	public static boolean processManualImport(String zipPath, User currentUser, IStorage storage, Activity activity) {
		File zipFile = new File(zipPath);
		// Progress messages are sent only when the activity also implements IInfo.
		IInfo infoObj = activity instanceof IInfo ? (IInfo) activity : null;
		if (zipFile == null || !zipFile.exists()) {
			return false;
		} else {
			ZipFile zf = null;
			try {
				zf = new ZipFile(zipPath);
				// The album description must sit at this exact path inside the archive.
				ZipEntry ze = zf.getEntry("TapToTalk/TapToTalk.xml");
				if (ze == null) {
					return false;
				}
				InputStream is = zf.getInputStream(ze);
				if (is == null) {
					return false;
				}
				// Use independent account id
				Album albumInZipFile = parseAlbum(is, null);
				// BUG: here check whether it is newer, does not care its
				// account
				if (albumInZipFile == null) {
					return false;
				} else {
					Log.d("Got album from zip file");
					String accountId = currentUser.getTaptotalkId();
					String xmlPath = FileUtil.getWorkingPath(activity, accountId) + Constants.ALBUM_DETAIL_PATH;
					File xmlFile = new File(xmlPath);
					// A local file that fails to parse also yields null, and it is then handled
					// the same way as having no local album.
					Album albumInLocalXml = (xmlFile == null || (!xmlFile.exists())) ? null : PictureManager.parseAlbum(
							activity, accountId);
					if (albumInLocalXml == null) {
						Log.d("Local xml does not exist, use zip file case 2");
						// 2. local xml does not existing, case 2
						return importContent(storage, activity, infoObj, zf, accountId, false);
					} else {
						// 3. local xml exists, compare create date to check
						// whether it is newer
						boolean needUpdate = needUpdate(albumInZipFile, albumInLocalXml);
						if (needUpdate) {
							Log.d("Local xml exist, but is older than zip file, use zip file cas 2");
							// 3.1 zip file is new, use case 2
							return importContent(storage, activity, infoObj, zf, accountId, false);
						} else {
							Log.d("No need update with this zip file case 2");
							return false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (zf != null) zf.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	/**
	 * Compares the published strings as text, so the zip wins only when its string sorts strictly
	 * after the local one: "b" beats "a", while equal strings give false. A zip without a
	 * published value never triggers an update.
	 */
	private static boolean needUpdate(Album albumInZipFile, Album albumInLocalXml) {
		String localDate = albumInLocalXml.getPublished();
		String zipDate = albumInZipFile.getPublished();
		return zipDate != null && zipDate.compareTo(localDate) > 0;
	}
	
	/**
	 * Replace the working directory of the account with the zip content
	 * @param from
	 * @param accountId
	 * @param addUser should we add user to storage
	 * @return false if the zip content could not be extracted
	 */
	private static boolean importContent(IStorage storage, Activity context, IInfo infoObj, ZipFile from, String accountId, boolean addUser) {
		if (addUser) {
			User user = new User();
			user.setTaptotalkId(accountId);
			user.setTaptotalkPassword("");
			user.setMenuOnBottom(true);
			storage.add(user);
		}
		// Clear files
		if (infoObj != null) {
			infoObj.onInfo("Extract albums...");
		}
		String workingDir = FileUtil.getWorkingPath(context, accountId);
		// Deleting and recreating the directory replaces the old content entirely, so files
		// missing from the zip do not survive the import.
		FileUtil.deleteDirectory(new File(workingDir));
		new File(workingDir).mkdirs();
		// Extract files
		return FileUtil.unzip(from, workingDir);
	}
}
