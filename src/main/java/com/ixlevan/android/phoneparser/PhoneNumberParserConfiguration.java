/*
 * Reads a phone-data XML stream with a SAX parser and builds a PhoneData tree of countries, areas,
 * special phones, service features, toll-free codes and formats, then wraps it in a RootNode. init
 * runs the parse with this object as the content handler. startElement pushes a new model object
 * or list for record and container elements onto a shared object stack, and characters pushes or
 * extends the current element's text as a String on top of it. endElement pops that text and the
 * finished object and attaches them to the parent left beneath, while startedTagsStack mirrors the
 * open elements so characters knows where text belongs. getInstance must store the input stream
 * before the private constructor runs init.
 */
package com.ixlevan.android.phoneparser;

import com.ixlevan.android.phoneparser.impl.Area;
import com.ixlevan.android.phoneparser.impl.Country;
import com.ixlevan.android.phoneparser.impl.Format;
import com.ixlevan.android.phoneparser.impl.Formatting;
import com.ixlevan.android.phoneparser.impl.LengthFormat;
import com.ixlevan.android.phoneparser.impl.PhoneData;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.phoneparser.impl.RootNode;
import com.ixlevan.android.phoneparser.impl.ServiceFeature;
import com.ixlevan.android.phoneparser.impl.SpecialPhone;
import com.ixlevan.android.phoneparser.impl.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Needed for the casts from Object to the generic ArrayList types in endElement.
 */
@SuppressWarnings("unchecked")
public class PhoneNumberParserConfiguration implements ContentHandler {
    /**
     * Set only when the closing PhoneData element is handled, so it stays null if the document
     * never closes one.
     */
    private PhoneData phoneData;
    /**
     * Holds a mix of PhoneData, ArrayLists, model objects and String text, with each parent
     * directly below the child being built.
     */
    private Stack<Object> stack;
    /**
     * One entry per open element: pushed at the start of startElement and popped at the very end
     * of endElement.
     */
    private Stack<Tag> startedTagsStack;
    private RootNode rootNode;

    /**
     * Singleton, assigned only after a parse that did not throw.
     */
    private static PhoneNumberParserConfiguration phoneDataContainer;
    /**
     * Static so getInstance can set it before the constructor's init reads it.
     */
    private static InputStream cfgInputStream;

    /**
     * Reports the loaded state kept by PhoneNumberParserImpl, not whether this object's phoneData
     * was filled.
     */
    public static final boolean isDataLoaded() {
        return PhoneNumberParserImpl.isRootDataLoaded();
    }

    public static void loadData() throws Exception {
        PhoneNumberParserImpl.loadData();
    }

    /**
     * Each call returns a new PhoneNumberParserImpl.
     */
    public static final PhoneNumberParser getNewParser() throws IllegalStateException {
        return new PhoneNumberParserImpl();
    }

    /**
     * Only the first successful call constructs and parses; later calls replace cfgInputStream but
     * return the earlier instance without parsing again. If the constructor throws,
     * phoneDataContainer stays null, so the next call tries a fresh parse.
     */
    public static PhoneNumberParserConfiguration getInstance(InputStream in) throws PhoneParserException {
        cfgInputStream = in;
        if (phoneDataContainer == null) {
            phoneDataContainer = new PhoneNumberParserConfiguration();
        }

        return phoneDataContainer;
    }

    private PhoneNumberParserConfiguration() throws PhoneParserException {
        init();
    }

    public PhoneData getPhoneData() {
        return phoneData;
    }

    /**
     * Constants must match the XML element local names exactly, including AreaCodeLenght and
     * LocalLenght, because lookup goes through valueOf.
     */
    private enum Tag {
        PhoneData,
        Countries,
        Country,
        ID,
        Name,
        Code,
        Icon,
        IntlPrefix,
        NtlPrefix,
        FlagURL,
        AreaCodeLenght,
        LocalLenght,
        Areas,
        Area,
        SpecPhones,
        SpecPhone,
        SpecFeatures,
        SpecFeature,
        TollFreeCodes,
        TollFreeCode,
        Formatting,
        NtlFormat,
        IntlFormat,
        LocalFormat,
        LocalFormats;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown element name; thrown from a
         * SAX callback it leaves parse and init rethrows it as PhoneParserException.
         */
        public static Tag getTagCodeByName(String name) {
            return Tag.valueOf(name);
        }
    }

    /**
     * Resets both stacks and the results first, so a repeated call starts empty; rootNode is built
     * only when a PhoneData element was closed.
     */
    public void init() throws PhoneParserException {
        stack = new Stack<Object>();
        startedTagsStack = new Stack<Tag>();
        phoneData = null;
        rootNode = null;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // localName is only filled in by a namespace-aware parser.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlReader = sp.getXMLReader();
            // A reader that does not recognise these features throws SAXException, which is
            // ignored so parsing continues with the reader's defaults.
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {

            }
            xmlReader.setContentHandler(this);
            // Parsing is synchronous and calls the handler methods below in document order.
            xmlReader.parse(new InputSource(cfgInputStream));

        } catch (Exception e) {
            // Any failure, whether factory setup, I/O, malformed XML or an unknown tag, is
            // rethrown with the same message and the original cause.
            throw new PhoneParserException(e.getMessage(), e);
        }

        if (phoneData != null) {
            rootNode = new RootNode();
            rootNode.addData(phoneData);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {}

    @Override
    public void startDocument() throws SAXException {}

    @Override
    public void endDocument() throws SAXException {}

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {}

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {}

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

        // localName is filled because namespace awareness is switched on in init.
        Tag tag = Tag.getTagCodeByName(localName);
        // Pushed before the switch so characters sees this as the current element, even for leaf
        // elements that push no object.
        startedTagsStack.push(tag);

        switch (tag) {

            case PhoneData:
                PhoneData cpdPhoneData = new PhoneData();

                // Revision and Version default to 0 when missing or not numeric: getValue returns
                // null and parsing null throws NumberFormatException, which is caught.
                long revision = 0;
                int version = 0;

                try {
                    revision = Long.parseLong(atts.getValue("Revision"));
                } catch (Exception ignored) {

                }

                try {
                    version = Integer.parseInt(atts.getValue("Version"));

                } catch (Exception ignored) {

                }

                cpdPhoneData.setRevision(revision);
                cpdPhoneData.setVersion(version);

                stack.push(cpdPhoneData);
                break;

            case Countries:
                ArrayList<Country> cpdCountries = new ArrayList<Country>();
                stack.push(cpdCountries);
                break;

            case Country:
                Country cpdCountry = new Country();
                stack.push(cpdCountry);
                break;

            case Areas:
                ArrayList<Area> cpdAreas = new ArrayList<Area>();
                stack.push(cpdAreas);
                break;

            case Area:
                Area cpdArea = new Area();

                // Stays null when the Name attribute is absent.
                String name = null;

                try {
                    name = atts.getValue("Name");
                } catch (Exception ignored) {

                }
                cpdArea.setName(name);

                stack.push(cpdArea);
                break;

            case TollFreeCodes:
                ArrayList<String> cpdTollFreeCodes = new ArrayList<String>();
                stack.push(cpdTollFreeCodes);
                break;

            case TollFreeCode:
                // An empty String is pushed so the code is always a String on top, even without
                // text; characters appends to it, and an empty element yields "".
                String cpdTollFreeCode = "";
                stack.push(cpdTollFreeCode);
                break;

            case SpecPhones:
                ArrayList<SpecialPhone> cpdSpecialPhones = new ArrayList<SpecialPhone>();
                stack.push(cpdSpecialPhones);
                break;

            case SpecPhone:
                SpecialPhone cpdSpecialPhone = new SpecialPhone();

                // Left null when the Type attribute is missing or not an integer.
                SpecialPhone.SpecialPhoneType spType = null;

                try {
                    spType = SpecialPhone.SpecialPhoneType.getByCode(Integer.parseInt(atts.getValue("Type")));
                } catch (Exception ignored) {

                }
                cpdSpecialPhone.setType(spType);

                stack.push(cpdSpecialPhone);
                break;

            case SpecFeatures:
                ArrayList<ServiceFeature> cpdServiceFeatures = new ArrayList<ServiceFeature>();
                stack.push(cpdServiceFeatures);
                break;

            case SpecFeature:
                ServiceFeature cpdServiceFeature = new ServiceFeature();

                ServiceFeature.ServiceFeatureType sfType = null;
                try {
                    sfType = ServiceFeature.ServiceFeatureType.getByCode(Integer.parseInt(atts.getValue("Type")));
                } catch (Exception ignored) {

                }

                cpdServiceFeature.setType(sfType);

                stack.push(cpdServiceFeature);
                break;

            case Formatting:
                Formatting cpdFormatting = new Formatting();
                stack.push(cpdFormatting);
                break;

            case NtlFormat:
                Format cpdFormatNtl = new Format();
                stack.push(cpdFormatNtl);
                break;

            case IntlFormat:
                Format cpdFormatIntl = new Format();
                stack.push(cpdFormatIntl);
                break;

            // LocalFormat appears in two places: under LocalFormats the list on top gets a
            // LengthFormat carrying the Length attribute (0 if missing or not numeric), while
            // under Formatting it becomes a plain Format; endElement tells them apart by the
            // popped object's type.
            case LocalFormat:
                Object peek = stack.peek();
                if (peek instanceof ArrayList) {
                    LengthFormat cpdLengthFormat = new LengthFormat();

                    int length = 0;
                    try {
                        length = Integer.parseInt(atts.getValue("Length"));
                    } catch (Exception e) {

                    }
                    cpdLengthFormat.setLength(length);

                    stack.push(cpdLengthFormat);
                } else {
                    Format cpdFormatLocal = new Format();
                    stack.push(cpdFormatLocal);
                }
                break;

            case LocalFormats:
                ArrayList<LengthFormat> cpdLocalLengthFormats = new ArrayList<LengthFormat>();
                stack.push(cpdLocalLengthFormats);
                break;

            // Leaf elements such as ID, Name, Code and Icon push nothing here; their text ends up
            // directly above the enclosing Country.
            default:
                ;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Tag tag = Tag.getTagCodeByName(localName);

        // The top is the element's accumulated text if it had any, otherwise the element's own
        // object; the object under the text is then popped too.
        Object tagBodyUnknown = stack.pop();
        String tagBody = null;
        Object obj;

        if (tagBodyUnknown instanceof String) {
            obj = stack.pop();
            tagBody = (String) tagBodyUnknown;
        } else {
            obj = tagBodyUnknown;
        }

        // The parent is only peeked so it stays on the stack for later siblings; after PhoneData
        // closes the stack is empty and o stays null.
        Object o = null;
        try {
            o = stack.peek();
        } catch (EmptyStackException ignored) {

        }

        switch (tag) {

            // Closing the root leaves the stack empty; init reads phoneData afterwards.
            case PhoneData:
                phoneData = (PhoneData) obj;
                break;

            case Countries:
                ((PhoneData) o).setCountries((ArrayList<Country>) obj);
                break;

            case Country:
                ((ArrayList<Country>) o).add((Country) obj);
                break;

            // For Country field elements, obj is the enclosing Country because the field pushed
            // nothing; it is pushed back so the next field and the closing Country find it.
            // Example: with stack [PhoneData, list, Country] and "44" pushed by characters,
            // closing ID pops "44" and the Country, sets id 44 and pushes the Country back.
            case ID:
                // Numeric fields are parsed only when Utils.isEmptyTrimmed says the body is not
                // blank; non-numeric text throws NumberFormatException out of the parse.
                if (!Utils.isEmptyTrimmed(tagBody)) {
                    ((Country) obj).setId(Long.parseLong(tagBody));
                }
                stack.push(obj);
                break;

            // When Name has no text, the first pop returned the Country itself, so tagBody is null
            // and the name is set to null.
            case Name:
                ((Country) obj).setName(tagBody);
                stack.push(obj);
                break;

            case Code:
                ((Country) obj).setCode(tagBody);
                stack.push(obj);
                break;

            case IntlPrefix:
                ((Country) obj).setInternationalPrefix(tagBody);
                stack.push(obj);
                break;

            case NtlPrefix:
                ((Country) obj).setNationalPrefix(tagBody);
                stack.push(obj);
                break;

            case FlagURL:
                ((Country) obj).setFlagURL(tagBody);
                stack.push(obj);
                break;

            case Icon:
                if (!Utils.isEmptyTrimmed(tagBody)) {
                    ((Country) obj).setFlagIndex(Integer.parseInt(tagBody));
                }
                stack.push(obj);
                break;

            case AreaCodeLenght:
                if (!Utils.isEmptyTrimmed(tagBody)) {
                    ((Country) obj).setAreaCodeLength(Integer.parseInt(tagBody));
                }
                stack.push(obj);
                break;

            case LocalLenght:
                if (!Utils.isEmptyTrimmed(tagBody)) {
                    ((Country) obj).setLocalLength(Integer.parseInt(tagBody));
                }
                stack.push(obj);
                break;

            // Here obj is the finished list and o the Country still on the stack; the Country is
            // not re-pushed because it was never popped.
            case Areas:
                ((Country) o).setAreas((ArrayList<Area>) obj);
                break;

            // An Area's text is its code; the Area is popped and added to the list below it.
            case Area:
                Area cpdArea = (Area) obj;

                cpdArea.setCode(tagBody);

                ((ArrayList<Area>) o).add(cpdArea);
                break;

            // obj is the TollFreeCodes list, since TollFreeCode pushed only a String; the list is
            // pushed back for the next code.
            case TollFreeCode:
                String tollFreeCode = tagBody;
                ((ArrayList<String>) obj).add(tollFreeCode);
                stack.push(obj);
                break;

            case SpecPhones:
                ((Country) o).setSpecialPhones((ArrayList<SpecialPhone>) obj);
                break;

            case SpecPhone:
                SpecialPhone cpdSpecialPhone = (SpecialPhone) obj;

                cpdSpecialPhone.setCode(tagBody);

                ((ArrayList<SpecialPhone>) o).add(cpdSpecialPhone);
                break;

            case SpecFeatures:
                ((Country) o).setServiceFeatures((ArrayList<ServiceFeature>) obj);
                break;

            case SpecFeature:
                ServiceFeature cpdServiceFeature = (ServiceFeature) obj;

                cpdServiceFeature.setSequence(tagBody);

                ((ArrayList<ServiceFeature>) o).add(cpdServiceFeature);
                break;

            case Formatting:
                ((Country) o).setFormatting((Formatting) obj);
                break;

            case NtlFormat:
                Format cpdFormatNtl = (Format) obj;

                cpdFormatNtl.setFormat(tagBody);

                ((Formatting) o).setNationalFormat(cpdFormatNtl);
                break;

            case IntlFormat:
                Format cpdFormatIntl = (Format) obj;

                cpdFormatIntl.setFormat(tagBody);

                ((Formatting) o).setInternationalFormat(cpdFormatIntl);
                break;

            case LocalFormat:
                // Matches the choice made in startElement from what was on top of the stack.
                if (obj instanceof LengthFormat) {
                    LengthFormat cpdFormatLength = (LengthFormat) obj;

                    cpdFormatLength.setFormat(tagBody);

                    ((ArrayList<LengthFormat>) o).add(cpdFormatLength);
                } else if (obj instanceof Format) {
                    Format cpdFormatLocal = (Format) obj;
                    cpdFormatLocal.setFormat(tagBody);
                    ((Formatting) o).setLocalFormat(cpdFormatLocal);
                }
                break;

            case LocalFormats:
                ((Formatting) o).setLocalLengthFormats((ArrayList<LengthFormat>) obj);
                break;

            default:
                ;
        }

        // Popped last so the tag stack stays aligned with the element being closed.
        startedTagsStack.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The innermost open element.
        Tag tag = startedTagsStack.peek();

        // Text directly inside container elements, typically whitespace between children, is
        // dropped so it never sits on the stack in place of a real object.
        if ((tag == null) ||
                (tag != Tag.PhoneData &&
                        tag != Tag.Countries &&
                        tag != Tag.Country &&
                        tag != Tag.Areas &&
                        tag != Tag.SpecPhones &&
                        tag != Tag.SpecFeatures &&
                        tag != Tag.TollFreeCodes &&
                        tag != Tag.Formatting &&
                        tag != Tag.LocalFormats)) {

            // SAX may deliver one element's text in several chunks; they are merged into one
            // String on top, e.g. "4" then "4" becomes "44".
            String tagBody = new String(ch, start, length);

            if (stack.peek() instanceof String) {
                tagBody = stack.pop() + tagBody;
            }

            stack.push(tagBody);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

    @Override
    public void processingInstruction(String target, String data) throws SAXException {}

    @Override
    public void skippedEntity(String name) throws SAXException {}
}
