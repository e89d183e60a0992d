/*
 * A SAX parser drives the callbacks. startElement notes a Tier's Id and clears the text buffer.
 * characters collects text only while inside such a Tier, and endElement stores the trimmed text
 * under the Id. Call getData after parsing ends.
 */
package com.ixlevan.android.tieridparser;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads tier_id_data.xml, where each &lt;Tier Id="..."&gt;name&lt;/Tier&gt; names a service plan
 * (tier), into a map from tier id to name.
 */
public class TierIdParserHandler extends DefaultHandler {
    private final HashMap<String, String> mData = new HashMap<String, String>();
    private final StringBuilder mText = new StringBuilder();
    private String mId;

    public HashMap<String, String> getData() {
        // Returns the live map, not a copy.
        return mData;
    }

    private static String name(String localName, String qName) {
        // Parsers that are not namespace-aware may give an empty localName, so qName is used then.
        return localName == null || localName.length() == 0 ? qName : localName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("Tier".equals(name(localName, qName))) {
            // A Tier with no Id attribute leaves mId null, so its text is ignored and nothing is
            // stored for it.
            mId = attributes.getValue("Id");
            mText.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mId != null) {
            // Text may come in several chunks, so it is appended rather than replaced.
            mText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("Tier".equals(name(localName, qName)) && mId != null) {
            // Example: <Tier Id="5"> Basic </Tier> stores "5" to "Basic". A repeated Id replaces
            // the earlier name.
            mData.put(mId, mText.toString().trim());
            // Clearing mId stops text between Tier elements from being collected.
            mId = null;
        }
    }
}
