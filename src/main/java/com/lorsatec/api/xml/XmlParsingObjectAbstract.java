/*
 * Maps a tree of handler objects onto one XML document. parseResponse on the root runs a SAX
 * parser with a private Dispatcher, which keeps a stack with one entry for each open element. A
 * new element is looked up only among the children registered on the nearest open object that took
 * an element. Children must be added with addChild before parsing. Parsing reuses the registered
 * objects instead of creating new ones, so a repeated element is handed to the same object again
 * and overwrites what the earlier one set, unless the subclass collects the values.
 */
package com.lorsatec.api.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One element of a parsed XML document, read with SAX. The object that parseResponse is called on
 * takes the root element, whatever its name; the children added with addChild take the elements
 * of their tag name inside it, at any depth below their parent. Each object reads the attributes
 * of its element in parseAttributes; endElement is called when its element closes. Elements that
 * no object takes are skipped with their content.
 */
public abstract class XmlParsingObjectAbstract extends DefaultHandler implements IXmlParsingObject {

    /**
     * Keyed by exact, case-sensitive tag name; adding a second child under the same name replaces
     * the first.
     */
    private final HashMap<String, XmlParsingObjectAbstract> mChildren = new HashMap<String, XmlParsingObjectAbstract>();

    /** parent: the object whose element holds this one, null for the root. */
    public XmlParsingObjectAbstract(XmlParsingObjectAbstract parent) {
    }

    protected void addChild(String tagName, XmlParsingObjectAbstract child) {
        mChildren.put(tagName, child);
    }

    /** Reads the attributes of this object's element. */
    protected void parseAttributes(Attributes attributes) {
    }

    /** The attribute's name, local or qualified, whichever the parser gives. */
    protected String attributesGetName(Attributes attributes, int index) {
        // With namespace processing off, SAX may give an empty local name, so the qualified name
        // is used; a missing name comes back as an empty string.
        String name = attributes.getLocalName(index);
        if (name == null || name.length() == 0) {
            name = attributes.getQName(index);
        }
        return name == null ? "" : name;
    }

    /** Decimal or 0x hexadecimal; 0 for a missing or unreadable value. */
    protected int getIntValue(String value) {
        // The narrowing cast keeps the low 32 bits, so "0x100000001" gives 1.
        return (int) getLongValue(value);
    }

    protected long getLongValue(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Long.decode accepts a sign and a 0x, 0X or # prefix, and reads a leading 0 as octal,
            // so "0x1F" gives 31 and "010" gives 8.
            return Long.decode(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Called when this object's element closes. */
    @Override
    public void endElement(String uri, String localName, String qName) {
    }

    /** Parses a whole document into this object and its children. */
    public void parseResponse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespaces off, names are matched as written in the document, prefix included.
        factory.setNamespaceAware(false);
        SAXParser parser = factory.newSAXParser();
        // The Dispatcher receives the SAX events; it calls this object and its children only
        // through parseAttributes and endElement.
        parser.parse(stream, new Dispatcher(this));
    }

    /** Hands each element to the object that takes it. */
    private static final class Dispatcher extends DefaultHandler {

        /**
         * Always takes the first element, whatever its name.
         */
        private final XmlParsingObjectAbstract mRoot;
        /** The object of each open element; null for an element no object takes. */
        private final ArrayList<XmlParsingObjectAbstract> mOpen = new ArrayList<XmlParsingObjectAbstract>();
        /**
         * The nearest non-null entry of mOpen; only its children are candidates for the next
         * element.
         */
        private XmlParsingObjectAbstract mCurrent;

        Dispatcher(XmlParsingObjectAbstract root) {
            mRoot = root;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Same fallback as attributesGetName, for the element's own name.
            String name = (localName == null || localName.length() == 0) ? qName : localName;
            XmlParsingObjectAbstract taker = null;
            if (mOpen.isEmpty()) {
                taker = mRoot;
            } else if (mCurrent != null) {
                taker = mCurrent.mChildren.get(name);
            }
            // Null is pushed too, to keep the stack matched to the document's nesting.
            mOpen.add(taker);
            if (taker != null) {
                mCurrent = taker;
                taker.parseAttributes(attributes);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // An element no object took only pops its entry and changes nothing else.
            XmlParsingObjectAbstract taker = mOpen.remove(mOpen.size() - 1);
            if (taker == null) {
                return;
            }
            taker.endElement(uri, localName, qName);
            // After an object's element closes, the loop makes the nearest open object below it
            // current again, so closing Bdy makes Msg current; it stops at the first non-null
            // entry.
            mCurrent = null;
            for (int i = mOpen.size() - 1; i >= 0 && mCurrent == null; i--) {
                mCurrent = mOpen.get(i);
            }
        }
    }
}
