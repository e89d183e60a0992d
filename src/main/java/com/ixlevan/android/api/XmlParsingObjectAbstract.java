/*
 * Routes SAX events through a tree of handlers. Each handler passes the events of a registered
 * child's element on to that child, and counts nested elements to know when that element closes.
 * It also keeps its own copy of the text. parseResponse runs the parse on the root, so a child is
 * reached only through its parent's addChild registration, which must be made before parsing
 * starts.
 */
package com.ixlevan.android.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for one element of the legacy XML API and what it holds. Child handlers registered
 * with addChild take the events of their element (from its opening to its closing tag) as well;
 * the text of each element that closes is kept for getValue and its typed forms. A handler has
 * failed until its own element has closed.
 */
public abstract class XmlParsingObjectAbstract extends DefaultHandler implements IXmlParsingObject {

    private final XmlParsingObjectAbstract mParent;
    private final Map<String, XmlParsingObjectAbstract> mChildren = new HashMap<String, XmlParsingObjectAbstract>();
    private XmlParsingObjectAbstract mActiveChild;
    private int mActiveChildDepth;
    private final StringBuilder mText = new StringBuilder();
    private String mValue = "";
    private boolean mParsed;

    protected XmlParsingObjectAbstract(XmlParsingObjectAbstract parent) {
        mParent = parent;
    }

    public XmlParsingObjectAbstract getParent() {
        return mParent;
    }

    /** Reads a whole answer with this handler and its children. */
    public void parseResponse(InputStream in) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(this);
            reader.parse(new InputSource(in));
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /** True until this handler's own element was read to its end. */
    public boolean isFailed() {
        return !mParsed;
    }

    public void addChild(String tagName, XmlParsingObjectAbstract child) {
        // Keys are upper-cased with Locale.US, as is the lookup in startElement, so tags match
        // regardless of case and of the device locale.
        mChildren.put(tagName.toUpperCase(Locale.US), child);
    }

    protected String getElementName(String localName, String qName) {
        // With namespace awareness on, localName is filled and qName may be empty; this picks
        // whichever one is filled.
        return localName == null || localName.length() == 0 ? qName : localName;
    }

    protected boolean isItself(String element) {
        return getTagName().equalsIgnoreCase(element);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String element = getElementName(localName, qName);
        // A child is looked up only when none is active, so an element nested inside a child's
        // element is never taken by another child of this handler.
        if (mActiveChild == null) {
            mActiveChild = mChildren.get(element.toUpperCase(Locale.US));
            mActiveChildDepth = 0;
        }
        if (mActiveChild != null) {
            // Depth counts open elements inside the child. For <A><B/></A> with a child registered
            // for A, it goes 1, then 2, back to 1 at </B>, and 0 at </A>, which releases the
            // child.
            mActiveChildDepth++;
            mActiveChild.startElement(uri, localName, qName, attributes);
        }
        // Each start clears the buffer, so for mixed content only the text after the last nested
        // tag reaches the value.
        mText.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (mActiveChild != null) {
            // The child is kept in a local so it still gets its own closing event after being
            // released.
            XmlParsingObjectAbstract child = mActiveChild;
            if (--mActiveChildDepth == 0) {
                mActiveChild = null;
            }
            child.endElement(uri, localName, qName);
        }
        mValue = mText.toString().trim();
        mText.setLength(0);
        if (isItself(getElementName(localName, qName))) {
            mParsed = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mActiveChild != null) {
            mActiveChild.characters(ch, start, length);
        }
        mText.append(ch, start, length);
    }

    /** The text of the element that closed last. */
    protected String getValue() {
        return mValue;
    }

    /** The text as a number; 0 when it isn't one. */
    protected long getLongValue() {
        try {
            // An empty or non-numeric value throws here and gives 0.
            return Long.parseLong(mValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected int getIntValue() {
        // The cast keeps the low 32 bits, so values beyond the int range wrap.
        return (int) getLongValue();
    }
}
