/*
 * This is a plain serializable holder that the album parser fills. Some fields have only a setter
 * here. The option object and the picture list are stored as references, exactly as the parser
 * passes them.
 */
package com.Seltario.TapToTalk.Model;

import java.io.Serializable;
import java.util.List;

/**
 * One parsed TapToTalk.xml: the album header, its options and every album and picture entry; it
 * travels to MainActivity inside a Bundle.
 */
public class Album implements Serializable {
	/**
	 * A fixed value keeps an already serialized Album readable after the class is rebuilt, as long
	 * as its fields stay compatible.
	 */
	private static final long serialVersionUID = 4412373690413851032L;

	private String id;
	private String name;
	private String published;
	private String version;
	private String copyright;
	private AlbumOption option;
	private List<Picture> pictures;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPublished() {
		return published;
	}

	public void setPublished(String published) {
		this.published = published;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public AlbumOption getOption() {
		return option;
	}

	public void setOption(AlbumOption option) {
		this.option = option;
	}

	public List<Picture> getPictures() {
		return pictures;
	}

	public void setPictures(List<Picture> pictures) {
		this.pictures = pictures;
	}
}
