package com.zalretec.eshurim;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLfunctions {

	/** Parses the server's XML reply; null when it does not parse. */
	public static Document XMLfromString(String xml) {
		try {
			InputSource is = new InputSource(new StringReader(xml));
			// Any parse failure, a null string included, returns null, so callers must check for
			// it.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			return null;
		}
	}

	/** Text of the first child element with that tag, "" when there is none. */
	public static String getValue(Element item, String tag) {
		// getElementsByTagName searches all descendants, not only direct children.
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return "";
		String text = nodes.item(0).getTextContent();
		return text == null ? "" : text;
	}
}
