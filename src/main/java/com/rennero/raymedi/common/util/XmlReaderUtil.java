/*
 * Copies a DOM node's attributes into a new map from attribute name to value.
 */
package com.rennero.raymedi.common.util;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlReaderUtil {

	/**
	 * @return the attributes of the node, name: value
	 */
	public static HashMap<String, String> getAttributes(Node node) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		NamedNodeMap map = node.getAttributes();
		// getAttributes is null for a node that is not an element, such as text, so the map is
		// then returned empty.
		for (int i = 0; map != null && i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}
}
