/*
 * Static DOM utilities: a document builder with one factory setting, a search for an element by
 * name below a node, and the trimmed text of a node.
 */
package com.ixlevan.android.api;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;

/**
 * DOM helpers for the legacy XML API's answers.
 */
public final class XMLHelper {
    private XMLHelper() {
    }

    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay in the tree as reference nodes instead of being replaced by their
        // text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /** The first element named name (case ignored) below node, depth first; null when none. */
    public static Node findchildByElement(Node node, String name) {
        if (node == null) {
            return null;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(child.getNodeName())) {
                return child;
            }
        }
        // Every direct child is checked before any subtree is searched, so a direct child named
        // name wins over a deeper match under an earlier sibling.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Node found = findchildByElement(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The element's text, trimmed; null for a null node. */
    public static String getNodeValue(Node node) {
        // getTextContent joins the text of all descendants, so the text of nested elements is
        // included.
        return node == null ? null : node.getTextContent().trim();
    }
}
