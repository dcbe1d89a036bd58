package com.Seltario.TapToTalk.Interface;

import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Model.User;

import java.util.List;

/**
 * Pictures and users are stored per account, so every picture query takes the account id it
 * belongs to.
 */
public interface IStorage {

	/**
	 * Reset database
	 */
	public void reset();
	
	/**
	 * Reset (includes DB and Pictures) for an account
	 * @param accountId
	 */
	public void reset(String accountId);
	
	/**
	 * Get the current splash screen
	 */
	public Class getCurrentSplashScreen(); 
	
	/**
	 * Get current active account
	 * @return
	 */
	public User getCurrentAccount();
	
	/**
	 * Add more pictures
	 * @param pics
	 * @param accountId
	 */
	public void add(List<Picture> pics, String accountId);
	
	/**
	 * Add more account
	 * @param user
	 */
	public void add(User user);

	/**
	 * Get the albums
	 * @param accountId
	 * @return
	 */
	public List<Picture> getAlbums(String accountId);
	
	/**
	 * Get the children of a picture
	 * @param pictureId
	 * @param accountId
	 * @return
	 */
	public List<Picture> getChildsOf(int pictureId, String accountId);
	
	/**
	 * Get a picture by id
	 * @param id
	 * @param accountId
	 * @return
	 */
	public Picture getPicture(int id, String accountId);
	
	/**
	 * Get user by TapToTalkId
	 * @param userId
	 * @return
	 */
	public User getUserById(String userId);
	
	/**
	 * Update an account
	 */
	public void update(User user);
	/**
	 * Is database closed?
	 */
	public boolean isClosed();
}
