/*
 * Stores pictures and a single user account in a SQLite database through OrmLite, and serves them
 * through the IStorage methods. Pictures are keyed by their id together with an accountId, so each
 * account keeps its own copy of an album. Albums are the pictures flagged home, and a picture
 * lists its children as a comma-separated string of ids. The DAOs are created lazily on first use.
 * On a schema upgrade, the stored account is read from the old tables, every table is dropped and
 * recreated, and only that account is written back.
 */
package com.Seltario.TapToTalk.Manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Seltario.TapToTalk.Constants;
import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Setting.SettingManager;
import com.Seltario.TapToTalk.SplashScreen;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Storage extends OrmLiteSqliteOpenHelper implements
		IStorage {

	private static final String VERSIONINFO_TABLE = "VersionInfos";
	public static final String KEY_ACCOUNT_DOWNLOAD_ALBUM = "checkdownload_ttt";
	public static final String KEY_ACCOUNT_PASSWORD = "password_ttt";
	public static final String KEY_ACCOUNT_ID = "id_ttt";

	private static final String PICTUREINFO_TABLE = "PictureInfos";
	protected RuntimeExceptionDao<User, Integer> accountDao;
	private RuntimeExceptionDao<Picture, Integer> pictureDao;

	Context context;

	public Storage(Context context) {
		// Database file "PictureInfo.db" at schema version 3; onUpgrade runs when an installed
		// database has a lower version.
		super(context, "PictureInfo.db", null, 3);
		this.context = context;
	}

	public Storage(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
	}

	// /////////////////Picture methods///////////////////
	
	@Override
	public Picture getPicture(int pictureId, String acountId) {
		// Yields the first row matching both id and accountId, or null when there is none or the
		// query throws SQLException, so callers see a failure as a missing picture.
		Picture result = null;
		// Every method that touches pictureDao calls this first, because the field stays null
		// until the first use.
		createPictureDao();
		try {
			List<Picture> lst = pictureDao.query(pictureDao.queryBuilder()
					.where().eq("id", pictureId).and().eq("accountId", acountId)
					.prepare());
			if (lst != null && lst.size() > 0)
				result = lst.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Add new pictures or update if it has existed
	 * 
	 * @param lst
	 * @param accountId
	 */
	@Override
	public void add(List<Picture> lst, String accountId) {
		createPictureDao();
		Picture existPic;
		for (Picture pic : lst) {
			int pictureId = pic.getId();
			// The owner is set before the lookup, so the equals check below compares pictures that
			// carry the same accountId.
			pic.setAccountId(accountId);
			existPic = getPicture(pictureId,accountId);
			boolean exists = existPic != null;
			if (!exists) {
				Log.d("Add pic " + pictureId + " for " + accountId);
				pictureDao.create(pic);
			} else {
				// An unchanged picture is not written again; a changed one takes the stored
				// localId before update.
				boolean updateSame = existPic.equals(pic);
				Log.d("Picture has exsited..." + pictureId + " update same..."
						+ updateSame);
				if (!updateSame) {
					pic.setLocalId(existPic.getLocalId());
					pictureDao.update(pic);
				}
			}
		}
	}

	@Override
	public void reset(String accountId) {
		try {
			createPictureDao();
			DeleteBuilder<Picture, Integer> deleter = pictureDao
					.deleteBuilder();
			// Only rows of this account are deleted; pictures of other accounts stay.
			deleter.where().eq("accountId", accountId);
			pictureDao.delete(deleter.prepare());
			Log.d("Delete all pictures of account " + accountId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<Picture> getAlbums(String accountId) {
		List<Picture> result;
		createPictureDao();
		try {
			// Album roots are the pictures whose home column is true; on SQLException an empty
			// list is returned instead of null.
			PreparedQuery<Picture> query = pictureDao.queryBuilder().where()
					.eq("accountId", accountId).and().eq("home", true)
					.prepare();
			result = pictureDao.query(query);
		} catch (SQLException e) {
			e.printStackTrace();
			result = new ArrayList<Picture>();
		}
		return result;
	}

	@Override
	public List<Picture> getChildsOf(int pictureId, String accountId) {
		createPictureDao();
		List<Picture> result = new ArrayList<Picture>();
		Picture alb = getPicture(pictureId,accountId);
		String childstr;
		if (alb == null || alb.getChildrens() == null)
			result = new ArrayList<Picture>();
		else {
			childstr = alb.getChildrens();
			// For example "4,7,9" loads pictures 4, 7 and 9 of the same account, in that order;
			// ids with no row are skipped, and an entry that is not integer text makes parseInt
			// throw NumberFormatException.
			String[] arr = childstr.split(",");
			for (String x : arr) {
				Log.d("getting info of " + x);
				Picture pic = getPicture(Integer.parseInt(x),accountId);
				if (pic != null) {
					pictureDao.refresh(pic);
					result.add(pic);
				}
			}
		}
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Picture.class);
			TableUtils.createTable(connectionSource, User.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		System.out.println("Upgrade from "+oldVersion+" to "+newVersion);
		Cursor c = null;
		User oldAccount = null;
		// Version 1 kept the account in VersionInfos as text, so downloadAlbum is parsed with
		// Boolean.parseBoolean: only "true", in any case, gives true. Only the first row is read.
		if (oldVersion == 1) {
			try {
				c = db.query(VERSIONINFO_TABLE, new String[] { KEY_ACCOUNT_ID,
						KEY_ACCOUNT_PASSWORD, KEY_ACCOUNT_DOWNLOAD_ALBUM }, null, null,
						null, null, null);

			} catch (Exception ex) {
				ex.printStackTrace();
				c = null;
			}
			if (c != null && c.moveToFirst()) {
				oldAccount = new User();
				oldAccount.setTaptotalkId(c.getString(0));
				oldAccount.setTaptotalkPassword(c.getString(1));
				oldAccount.setDownloadAlbum(Boolean.parseBoolean(c
						.getString(2)));
				oldAccount.setMenuOnBottom(true);
			}
			if (c != null)
				c.close();
		}
		// Picture rows are never migrated; they are dropped here whatever the old version was.
		db.execSQL("DROP TABLE IF EXISTS "+PICTUREINFO_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+VERSIONINFO_TABLE);
		Cursor cur = null;
		// From version 2 on, the account sits in the OrmLite "user" table, and downloadAlbum is
		// stored as an integer with 1 for true.
		if (oldVersion >= 2) {

			try {
				cur = db.query("user", new String[] { "taptotalkId",
						"taptotalkPassword", "downloadAlbum" }, null, null,
						null, null, null);
				if (cur != null) {
					try {
						if (cur.moveToFirst()) {
							oldAccount = new User();

							oldAccount.setTaptotalkId(cur.getString(0));
							oldAccount.setTaptotalkPassword(cur.getString(1));
							oldAccount.setDownloadAlbum(cur.getInt(2) == 1);
							oldAccount.setMenuOnBottom(true);
							oldAccount.setDisplayMode(0);
						}
					} catch (Exception e2) {
						e2.printStackTrace();
						// A read error discards the partly built account, so nothing half-filled
						// is written back.
						oldAccount = null;
					} finally {
						if (cur != null) {
							cur.close();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Drops the user table and recreates both tables through onCreate, leaving the new schema
		// empty except for the account added below.
		db.execSQL("DROP TABLE IF EXISTS user");
		onCreate(db, connectionSource);
		if (oldAccount != null) {
			System.out.println("Added the old account: "+oldAccount.getTaptotalkId());
			// add(User) clears the user table before it stores the account.
			add(oldAccount);
		}
	}

	@Override
	public User getCurrentAccount() {
		createAccountDao();
		User account;
		// The first stored user is taken as the current account, because add(User) keeps at most
		// one.
		List<User> queryForAll = accountDao.queryForAll();
		if (queryForAll != null && queryForAll.size() > 0) {
			account = queryForAll.get(0);
		} else {
			account = null;
		}
		if (account != null) {
			accountDao.refresh(account);
		} else {
			// With no stored user, a demo account is built and is not saved. Its display mode
			// comes from the settings with default 2, and the menu sits at the bottom when the
			// demo menu position is 0, which is also its default.
			account = new User();
			account.setTaptotalkId(Constants.DEMO_ALBUM_ID);
			account.setDisplayMode(SettingManager.getInstance().getInteger(SettingManager.DISPLAY_MODE, 2, context));
			int pos = SettingManager.getInstance().getInteger(SettingManager.DEMO_POSITION_MENU_KEY, 0, context);
			account.setMenuOnBottom(pos==0);
		}
		return account;
	}

	@Override
	public void add(User account) {
		try {
			//delete all previous users, we only store 1 user max at the time
			TableUtils.clearTable(getConnectionSource(), User.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d("add account"+account.getTaptotalkId());
		createAccountDao();
		accountDao.createOrUpdate(account);
	}

	@Override
	public void update(User account) {
		createAccountDao();
		// Writes over an existing row, so the account must already be stored through add(User).
		accountDao.update(account);
	}

	protected void createAccountDao() {
		if (accountDao == null) {
			accountDao = getRuntimeExceptionDao(User.class);
		}
	}

	private void createPictureDao() {
		if (this.pictureDao == null) {
			this.pictureDao = getRuntimeExceptionDao(Picture.class);
		}
	}

	@Override
	public void reset() {
		
		try {
			// Clears users and pictures of every account, not of one account the way reset(String)
			// does.
			TableUtils.clearTable(getConnectionSource(), User.class);
			TableUtils.clearTable(getConnectionSource(), Picture.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isClosed() {
		return !isOpen();
	}

	@Override
	public Class getCurrentSplashScreen() {
		return SplashScreen.class;
	}

	@Override
	public User getUserById(String userId) {
		createAccountDao();
		// Matches on the taptotalkId column; the first match is returned, and null when there is
		// none.
		List<User> users = accountDao.queryForEq("taptotalkId", userId);
		if (users==null || users.size()<1)
			return null;
		return users.get(0);
	}

}
