package com.qualevio.niaobushi.detail;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that gathers the image addresses (each img element's src) from a product's detail XML.
 */
public class ProductDetailImageXMLHandler extends DefaultHandler {

	private ArrayList<String> images = new ArrayList<String>();
	private String tempVal;

	/**
	 * Returns the list itself rather than a copy.
	 */
	public List<String> getResults() {
		return images;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if ("img".equals(qName) || "img".equals(localName)) {
			images.add(attributes.getValue("src"));
		}
	}
}
