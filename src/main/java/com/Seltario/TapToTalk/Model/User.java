/*
 * ORMLite-mapped row of the user table holding one account: names, the login id and password, and
 * flags for album download, password visibility and menu position, plus a display mode. The
 * primary key accountId is generated by the database on insert. isDemo marks the account whose
 * login id equals Constants.DEMO_ALBUM_ID.
 */
package com.Seltario.TapToTalk.Model;

import com.Seltario.TapToTalk.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "user")
public class User implements Serializable {
	private static final long serialVersionUID = -6478310733441965684L;
	@DatabaseField
	private String firstName;
	/**
	 * Has no DatabaseField annotation, so it is not written to the table; it survives only in
	 * memory and through Java serialization.
	 */
	private String email;

	public String getFirstName() {
		return firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@DatabaseField
	private String lastName;

	@DatabaseField
	private String headName;

	@DatabaseField
	private boolean showPassword;

	public String getHeadName() {
		return headName;
	}

	public void setHeadName(String headName) {
		this.headName = headName;
	}

	public boolean isShowPassword() {
		return showPassword;
	}

	public void setShowPassword(boolean showPassword) {
		this.showPassword = showPassword;
	}

	/**
	 * The constant is the receiver, so a null taptotalkId gives false instead of throwing.
	 */
	public boolean isDemo() {
		return Constants.DEMO_ALBUM_ID.equals(taptotalkId);
	}

	@DatabaseField
	String taptotalkId;
	@DatabaseField
	String taptotalkPassword;
	@DatabaseField
	boolean downloadAlbum;
	/**
	 * Generated on insert and reached through getAcountId and setAcountId.
	 */
	@DatabaseField(generatedId = true)
	int accountId;
	@DatabaseField
	private boolean isMenuOnBottom;
	@DatabaseField
	private int displayMode;

	public String getTaptotalkId() {
		return taptotalkId;
	}

	public void setTaptotalkId(String taptotalkId) {
		this.taptotalkId = taptotalkId;
	}

	public String getTaptotalkPassword() {
		return taptotalkPassword;
	}

	public void setTaptotalkPassword(String taptotalkPassword) {
		this.taptotalkPassword = taptotalkPassword;
	}

	public boolean getDownloadAlbum() {
		return downloadAlbum;
	}

	public void setDownloadAlbum(boolean downloadAlbum) {
		this.downloadAlbum = downloadAlbum;
	}

	public int getAcountId() {
		return accountId;
	}

	public void setAcountId(int accoutId) {
		this.accountId = accoutId;
	}

	public boolean isMenuOnBottom() {
		return isMenuOnBottom;
	}

	public void setMenuOnBottom(boolean isMenuOnBottom) {
		this.isMenuOnBottom = isMenuOnBottom;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}
}
