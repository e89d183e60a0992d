/*
 * Reads ErrorName and ErrorCode inside a RESULT element. getCode returns 0 if ErrorCode never
 * appears, and the error text starts out empty.
 */
package com.ixlevan.android.api.parsers;

import com.ixlevan.android.api.XmlParsingObjectAbstract;

public class MessageResponseResultHandler extends XmlParsingObjectAbstract {

    private String m_error = "";
    private int m_code;

    public MessageResponseResultHandler(XmlParsingObjectAbstract parent){
        super(parent);
    }

    public int getCode() {
        return m_code;
    }

    @Override
    public String getTagName() {
        return "RESULT";
    }    
    
    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        String element = this.getElementName(localName, qName);

        if( element.equalsIgnoreCase("ErrorName")){
            m_error = this.getValue();
        } else if(element.equalsIgnoreCase("ErrorCode")){
             // getIntValue converts the tag's text, and a later ErrorCode overwrites an earlier
             // one.
             m_code = this.getIntValue();
        } 
    }
}
