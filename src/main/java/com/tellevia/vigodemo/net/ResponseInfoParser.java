/*
 * A SAX handler that collects each element's text and, when the element ends, stores it either as
 * the status code or as a value named after the element. The caller runs the parse and then reads
 * getResponseInfo().
 */
package com.tellevia.vigodemo.net;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a REST answer, <response><status_code>0</status_code><name>value</name>...</response>,
 * into a ResponseInfo.
 */
public class ResponseInfoParser extends DefaultHandler {

	private final ResponseInfo responseInfo = new ResponseInfo();

	private final StringBuilder text = new StringBuilder();

	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at each start keeps the text of one element apart from the text of the next.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Without namespace support the local name comes empty, so the qualified name is used.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("status_code")) {
			// The status is trimmed and parsed as an integer, so a code that is not a number
			// throws NumberFormatException out of the parse; other values are kept untrimmed.
			responseInfo.setStatusCode(Integer.valueOf(text.toString().trim()));
		} else if (!name.equals("response")) {
			responseInfo.setValue(name, text.toString());
		}
		text.setLength(0);
	}
}
