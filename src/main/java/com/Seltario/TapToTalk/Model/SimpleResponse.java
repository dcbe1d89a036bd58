package com.Seltario.TapToTalk.Model;

/**
 * Head of the album service's reply: the zip url when a newer album exists, the result flag and
 * any message code and message.
 */
public class SimpleResponse {
	/**
	 * Per the class comment, filled only when a newer album exists; like every field here it stays
	 * null until set.
	 */
	private String url;
	private String result;
	private String name;
	private String ticket;
	private String msgCode;
	private String msg;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
