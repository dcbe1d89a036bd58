/*
 * SAX callbacks feed a growing path string and a stack of text buffers, one buffer per open
 * element. Subclasses override the two empty hooks and match on the path. Each element gets its
 * own text, trimmed, when it closes.
 */
package com.Seltario.TapToTalk.Util;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the path of the open elements, e.g. "/response/head/url", and hands each element to
 * onStartElement and, with its trimmed text, to onEndElement.
 */
public class BaseSAXHandler extends DefaultHandler {
	private final StringBuilder path = new StringBuilder();
	private final Stack<StringBuilder> texts = new Stack<StringBuilder>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// localName is empty when the parser is not namespace aware, so the qualified name is used
		// instead.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		path.append('/').append(name);
		texts.push(new StringBuilder());
		onStartElement(path.toString(), name);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!texts.isEmpty()) {
			// Text goes only to the innermost open element. In "<r>a<h/>b</r>", r collects "ab"
			// and h collects nothing.
			texts.peek().append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		onEndElement(path.toString(), name, texts.pop().toString().trim());
		// This cuts off the last "/name", so "/r/h/u" becomes "/r/h". It runs after the hook, so
		// the hook still sees the element's own full path.
		path.setLength(path.lastIndexOf("/"));
	}

	protected void onStartElement(String path, String name) {
	}

	protected void onEndElement(String path, String name, String text) {
	}
}
