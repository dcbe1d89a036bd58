/*
 * Sends account requests to a remote service and turns its XML replies into a ResponseResult. Each
 * public method builds a list of name/value pairs, wraps them in an XML body under ROOT_TAG with
 * getXmlBody, posts the body through Invoker.invoke, and passes the returned stream to
 * getResponseResult. Every method is static and no state is shared between calls. A missing
 * response stream or any parser or I/O failure yields null instead of an exception, so callers
 * must check for null before reading the result.
 */
package com.Seltario.TapToTalk.Manager;

import com.Seltario.TapToTalk.Model.ResponseResult;
import com.Seltario.TapToTalk.Model.User;
import com.Seltario.TapToTalk.Util.BaseSAXHandler;
import com.Seltario.TapToTalk.Util.Invoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CloudManager {
	private static final String BASE_URL = "https://www.demo-service.example/samples/";
	private static final String ADD_USER_URL = BASE_URL + "add";
	private static final String LOGIN_URL = BASE_URL + "login";
	private static final String RESEND_EMAIL = BASE_URL + "resend";
	/**
	 * Root element wrapped around every request body built by getXmlBody.
	 */
	private static final String ROOT_TAG = "TapToTalkDemoRequest";

	public static ResponseResult createUser(User user) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Frist_Name", user.getFirstName()));
		params.add(new BasicNameValuePair("Last_Name", user.getLastName()));
		params.add(new BasicNameValuePair("Email", user.getEmail()));
		params.add(new BasicNameValuePair("Password", user
				.getTaptotalkPassword()));
		// Invoker.invoke may return null; getResponseResult turns that into a null result.
		InputStream in = Invoker.invoke(ADD_USER_URL,
				getXmlBody(ROOT_TAG, params));
		return getResponseResult(in);
	}

	public static ResponseResult login(String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Email", email));
		params.add(new BasicNameValuePair("Password", "YOUR_PASSWORD"));
		InputStream in = Invoker.invoke(LOGIN_URL,
				getXmlBody(ROOT_TAG, params));
		return getResponseResult(in);
	}

	public static ResponseResult resend(String oldEmail, String newEmail) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Email", oldEmail));
		params.add(new BasicNameValuePair("NewEmail", newEmail));
		InputStream in = Invoker.invoke(RESEND_EMAIL,
				getXmlBody(ROOT_TAG, params));
		return getResponseResult(in);
	}

	/**
	 * Returns null when there is no stream or when parsing fails; otherwise returns a result in
	 * which only the fields whose tags appeared in the reply have been set.
	 */
	private static ResponseResult getResponseResult(InputStream in) {
		if (in == null) {
			return null;
		} else {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();
				// Never resolve external entities
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Supplying an empty source makes every DTD or external entity reference
						// read as empty text, so the parser never fetches outside content.
						return new InputSource(new StringReader(""));
					}
				});
				// Final so the anonymous handler can write into it during parsing; the same object
				// is returned once parse completes.
				final ResponseResult result = new ResponseResult();
				BaseSAXHandler xh = new BaseSAXHandler() {
					@Override
					protected void onEndElement(String path, String name,
							String txt) {
						super.onEndElement(path, name, txt);
						System.out.println("Path: " + path + " name: " + name
								+ " text: " + txt);
						// The message code is accepted both directly under response and under
						// response/head, so either reply layout fills msgCode; a tag at any other
						// path is ignored.
						if ("/response/messagecode".equals(path)
								|| "/response/head/messagecode".equals(path)) {
							result.setMsgCode(txt);
						} else if ("/response/message".equals(path)) {
							result.setMsg(txt);
						} else if ("/response/TapToTalk_ID".equals(path)) {
							result.setId(txt);
						}
					}
				};
				xr.setContentHandler(xh);
				// Parsing is synchronous, so by the time this returns the handler has seen every
				// end tag and the result is complete.
				xr.parse(new InputSource(in));
				return result;
			} catch (ParserConfigurationException e) {
				return null;
			} catch (SAXException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * Element names are inserted as given and only values are escaped; a null value becomes the
	 * text null, because StringBuilder appends null strings that way.
	 */
	private static String getXmlBody(String root, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		// For root R and one pair (Email, a&b) the result is <R><Email>a&amp;b</Email></R>.
		body.append("<" + root + ">");
		for (NameValuePair nameValuePair : params) {
			String name = nameValuePair.getName();
			body.append("<" + name + ">");
			body.append(escapeXml(nameValuePair.getValue()));
			body.append("</" + name + ">");
		}
		body.append("</" + root + ">");
		return body.toString();
	}

	/**
	 * Quotes are left alone because values are only ever placed in element text, never in
	 * attributes.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first, or the & in the later &lt; and &gt; would itself
		// be escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
