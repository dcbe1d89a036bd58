/*
 * ORMLite-mapped row of the PictureInfos table describing one picture node: title, caption, icon,
 * sound, text, link, owning account and a home flag. Child ids live in two forms. In the database
 * they are the comma-separated string childrens; in memory they are the list childs. getChilds
 * parses the string into the list on demand, and invalidateChilds writes the list back into the
 * string. Callers that edit the list must call invalidateChilds before saving, or the stored
 * string keeps the old children.
 */
package com.Seltario.TapToTalk.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "PictureInfos")
public class Picture implements Serializable {
	private static final long serialVersionUID = -2108692356772371562L;
	/**
	 * Set only through setId, unlike localId, which the database assigns.
	 */
	@DatabaseField
	int id;
	@DatabaseField
	String title;
	@DatabaseField
	String caption;
	@DatabaseField
	String icon;
	@DatabaseField
	String sound;
	@DatabaseField
	int numofchildren;
	@DatabaseField
	String text;
	@DatabaseField
	String link;
	/**
	 * Comma-separated child ids, for example "3,7,12"; this is the only persisted form of the
	 * children.
	 */
	@DatabaseField
	String childrens;
	@DatabaseField
	String accountId;
	@DatabaseField
	boolean home;
	/**
	 * Assigned by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	int localId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public int getNumofchildren() {
		return numofchildren;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	public void setNumofchildren(int numofchildren) {
		this.numofchildren = numofchildren;
	}

	/**
	 * Rebuilds the list from childrens whenever the cached list is null or empty. For example,
	 * "3,7,12" gives [3, 7, 12], and a null string gives an empty list. Each entry must parse as
	 * an int, or Integer.parseInt throws NumberFormatException. An empty cache is parsed again on
	 * every call.
	 */
	public List<Integer> getChilds() {
		if (childs == null || childs.size() <= 0) {
			String childStrs[];
			if (childrens == null)
				childStrs = new String[0];
			else
				childStrs = childrens.split(",");

			childs = new ArrayList<Integer>();
			for (String childStr : childStrs)
				childs.add(Integer.parseInt(childStr));
			return childs;
		} else
			return childs;
	}

	public void setChilds(List<Integer> childs) {
		this.childs = childs;
	}

	/**
	 * Not a DatabaseField, so it is never stored; only childrens is.
	 */
	List<Integer> childs;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public boolean isHome() {
		return home;
	}

	public void setHome(boolean home) {
		this.home = home;
	}

	public void setChildrens(String childrens) {
		this.childrens = childrens;
	}

	public String getChildrens() {
		return childrens;
	}

	/**
	 * Joins the list back into childrens; [3, 7, 12] becomes "3,7,12". A null or empty list leaves
	 * childrens untouched, so emptying the list does not clear the stored string.
	 */
	public void invalidateChilds() {
		if (childs != null && childs.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (Integer child : childs)
				if (builder.length() > 0)
					builder.append("," + child);
				else
					builder.append(child);
			childrens = builder.toString();
		}
	}

	/**
	 * Compares id, home and six string fields. localId, numofchildren, link, accountId and the
	 * in-memory list are not compared. Unsaved list edits only count after invalidateChilds has
	 * updated childrens.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Picture) || obj == null)
			return false;
		Picture pic = (Picture) obj;

		return (pic.id == id && pic.home == home && same(caption, pic.caption) && same(childrens, pic.childrens) && same(icon, pic.icon) && same(title, pic.title) && same(text, pic.text) && same(sound, pic.sound));
	}

	/**
	 * Two nulls count as equal; a null and a non-null value are unequal in either order.
	 */
	private boolean same(String str1, String str2) {
		return str1 == null && str2 == null || str1 != null && str1.equals(str2);
	}

}
