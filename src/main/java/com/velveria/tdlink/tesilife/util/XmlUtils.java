/*
 * Reads and writes the text of DOM elements found by tag name. getElementsByTagName matches
 * descendants at any depth in document order, so the first match is the first one in a depth-first
 * walk, not necessarily a direct child. The typed getters and setElementValue swallow every
 * exception and fall back to the default or to false, so a missing element, a missing text child
 * and an unparsable number look the same to the caller.
 */
package com.velveria.tdlink.tesilife.util;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /**
     * Returns the value of the first child node of the first matching element; if that child is
     * itself an element, getNodeValue gives null and null is returned instead of def.
     */
    public static String getStrElementValue(Element parentEl, String tagName, String def) {
        String result = def;
        try {
            Element element = (Element) parentEl.getElementsByTagName(tagName).item(0);
            result = element.getChildNodes().item(0).getNodeValue();
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * For <id>42</id> the result is 42, while text such as " 42" or "4.2" fails Long.parseLong and
     * yields def, boxed as a Long.
     */
    public static Long getLongElementValue(Element parentEl, String tagName, long def) {
        Long result = def;
        try {
            Element element = (Element) parentEl.getElementsByTagName(tagName).item(0);
            String tmpData = element.getChildNodes().item(0).getNodeValue();
            result = Long.parseLong(tmpData);
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Text beyond the int range fails Integer.parseInt and yields def.
     */
    public static int getIntElementValue(Element parentEl, String tagName, int def) {
        int result = def;
        try {
            Element element = (Element) parentEl.getElementsByTagName(tagName).item(0);
            String tmpData = element.getChildNodes().item(0).getNodeValue();
            result = Integer.parseInt(tmpData);
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Replaces the value of the first child node, or appends a text node when the element is
     * empty; false means no element matched. If the first child is an element, setNodeValue does
     * nothing and true is still returned.
     */
    public static boolean setElementValue(Document doc, Element parentEl, String tagName, Object defvalue) {
        boolean result = false;
        try {
            Node tmp = ((Element) parentEl.getElementsByTagName(tagName).item(0)).getChildNodes().item(0);
            if (tmp != null) {
                // String.valueOf turns a null value into the text "null".
                tmp.setNodeValue(String.valueOf(defvalue));
            }
            else {
                ((Element) parentEl.getElementsByTagName(tagName).item(0)).appendChild(doc.createTextNode(String.valueOf(defvalue)));
            }
            result = true;
        }
        catch (Exception e) {
        }

        return result;
    }

    /**
     * Get elements by nodeName.
     * 
     * @param parentElement
     *            Parent Node
     * @param nodeName
     *            Node Name
     * @return nodes
     */
    public static ArrayList<Element> getElements(Element parentElement, String nodeName) {
        // The NodeList is live, so copying it gives a list that later changes to the document do
        // not alter; every node the call returns is an Element.
        NodeList nodelist = parentElement.getElementsByTagName(nodeName);
        ArrayList<Element> elements = new ArrayList<Element>();
        int l = nodelist.getLength();
        for (int i = 0; i < l; i++) {
            Element element = (Element) nodelist.item(i);
            elements.add(element);
        }

        return elements;
    }

    /**
     * Get element by nodeName.
     * 
     * @param parentElement
     *            Parent Node
     * @param nodeName
     *            Node Name
     * @return node
     */
    public static Element getElement(Element parentElement, String nodeName) {
        NodeList nodelist = parentElement.getElementsByTagName(nodeName);
        return nodelist.getLength() > 0 ? (Element) nodelist.item(0) : null;
    }

    /**
     * Get element by nodeName.
     * 
     * @param parentElement
     *            Parent Node
     * @param nodeName
     *            Node Name
     * @return node
     */
    public static Element getElement(Element parentElement, String nodeName, int i) {
        NodeList nodelist = parentElement.getElementsByTagName(nodeName);
        // item(i) gives null for an index outside 0 to length minus 1, so null also comes back for
        // a bad index when matches exist.
        return nodelist.getLength() > 0 ? (Element) nodelist.item(i) : null;
    }
}
