package com.Seltario.TapToTalk.Model;

/**
 * Reply of the account service: message code, message and the TapToTalk ID it gave, if any.
 */
public class ResponseResult {
	private String msgCode;
	private String msg;
	/**
	 * Null until setId fills it, so callers check before use.
	 */
	private String id;

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
