/*
 * Parses a DOM node's named attribute as an int; a non-numeric value throws NumberFormatException.
 */
package app.taxi;

import org.w3c.dom.Node;

public final class XmlParamReader {
    public static int getIntAttribute(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }
}
