/*
 * Writes an object as XML by reflection. write collects its public getters that take no arguments,
 * sorts the attribute getters by name and the tag getters by the number in their name, then puts
 * the attributes in the start tag and the children in the content. A child of this same base type
 * recurses into write; any other value becomes escaped text. toXml builds the string, toStream
 * writes it as UTF-8 bytes, and toString returns an empty string in place of any error.
 */
package com.lorsatec.api.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An object written as one XML element named by getTagName. Its public getters name its content:
 * getAttr_Name() gives the attribute Name (left out when null), and getTag_N_Name() the child
 * element Name, in the order of N; a child that is itself an XmlSerializableObjectAbstract is
 * written with its own content, any other value as the element's text.
 */
public abstract class XmlSerializableObjectAbstract implements IXmlSerializableObject {

    /**
     * Prefixes by which write picks getters out of the public methods.
     */
    private static final String ATTR = "getAttr_";
    private static final String TAG = "getTag_";

    /** Writes the element as UTF-8; false when nothing could be written to the stream. */
    public boolean toStream(OutputStream out) throws WrongXmlSource {
        // The whole text is built before the stream is touched, so a WrongXmlSource leaves the
        // stream unwritten.
        String xml = toXml();
        try {
            out.write(xml.getBytes("UTF-8"));
            // Flushes but does not close the stream, which stays the caller's to close.
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The element as XML text. */
    public String toXml() throws WrongXmlSource {
        StringBuilder sb = new StringBuilder();
        write(sb, getTagName(), this);
        return sb.toString();
    }

    /** The element as XML text, or an empty string when it cannot be written. */
    @Override
    public String toString() {
        try {
            return toXml();
        } catch (WrongXmlSource e) {
            return "";
        }
    }

    private static void write(StringBuilder sb, String name, XmlSerializableObjectAbstract object) throws WrongXmlSource {
        if (name == null || name.length() == 0) {
            // A missing tag name on a nested child fails the whole write as well, not just that
            // child.
            throw new WrongXmlSource("no tag name: " + object.getClass().getName());
        }
        List<Method> attributes = new ArrayList<Method>();
        List<Method> tags = new ArrayList<Method>();
        // getMethods lists public methods only, inherited ones included, so content getters must
        // be public; methods that take arguments are ignored.
        for (Method method : object.getClass().getMethods()) {
            if (method.getParameterTypes().length != 0) {
                continue;
            }
            if (method.getName().startsWith(ATTR)) {
                attributes.add(method);
            } else if (method.getName().startsWith(TAG) && tagName(method) != null) {
                tags.add(method);
            }
        }
        // getMethods returns methods in no fixed order, so attributes are sorted by name to make
        // the output stable, for example getAttr_Cln before getAttr_Edtn.
        Collections.sort(attributes, new Comparator<Method>() {
            @Override
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        Collections.sort(tags, new Comparator<Method>() {
            @Override
            public int compare(Method a, Method b) {
                // Numeric order writes getTag_2_A before getTag_10_B, which plain name order would
                // reverse.
                return Integer.compare(tagOrder(a), tagOrder(b));
            }
        });
        sb.append('<').append(name);
        for (Method method : attributes) {
            Object value = invoke(object, method);
            // A null attribute is left out; any other value is written through toString, so an
            // Integer 5 becomes Edtn="5".
            if (value != null) {
                sb.append(' ').append(method.getName().substring(ATTR.length())).append("=\"")
                        .append(escape(value.toString())).append('"');
            }
        }
        StringBuilder content = new StringBuilder();
        for (Method method : tags) {
            Object value = invoke(object, method);
            String childName = tagName(method);
            // A null child is skipped; text children get no attributes, only nested objects carry
            // their own.
            if (value instanceof XmlSerializableObjectAbstract) {
                write(content, childName, (XmlSerializableObjectAbstract) value);
            } else if (value != null) {
                content.append('<').append(childName).append('>').append(escape(value.toString()))
                        .append("</").append(childName).append('>');
            }
        }
        // An element with no written children closes itself, as in <Bdy Ext="101"/>; an
        // empty-string child still writes <X></X>, so the element gets a closing tag.
        if (content.length() == 0) {
            sb.append("/>");
        } else {
            sb.append('>').append(content).append("</").append(name).append('>');
        }
    }

    /** "Bdy" of getTag_2_Bdy, or null when the name does not have that form. */
    private static String tagName(Method method) {
        String rest = method.getName().substring(TAG.length());
        int bar = rest.indexOf('_');
        // Only the first bar splits, so getTag_2_Bdy gives Bdy and getTag_2_A_B gives A_B.
        return (bar > 0 && bar < rest.length() - 1) ? rest.substring(bar + 1) : null;
    }

    private static int tagOrder(Method method) {
        String rest = method.getName().substring(TAG.length());
        try {
            // Runs only on methods that passed tagName, so the bar exists at index 1 or later; a
            // non-number before it, such as getTag_x_Bdy, sorts last with Integer.MAX_VALUE.
            return Integer.parseInt(rest.substring(0, rest.indexOf('_')));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static Object invoke(Object object, Method method) throws WrongXmlSource {
        try {
            return method.invoke(object);
        } catch (Exception e) {
            // Any failure of the getter, including an exception it throws itself, is wrapped with
            // the getter's name.
            throw new WrongXmlSource(method.getName(), e);
        }
    }

    /**
     * Escapes the five XML special characters for both attribute values and text, so a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;.
     */
    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
