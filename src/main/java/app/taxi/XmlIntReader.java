/*
 * Parses, as an int, the named attribute of the node's child at the given index.
 */
package app.taxi;

import org.w3c.dom.Node;

public final class XmlIntReader {
	
	public static int readIntAttribute(Node node, int index, String attr) {
		return Integer.parseInt(node.getChildNodes().item(index).getAttributes().getNamedItem(attr).getNodeValue());
	}
}
