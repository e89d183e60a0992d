/*
 * Holds the registration fields as private members that are set through setters and exposed
 * through getAttr_ getters. The reflective writer in XmlSerializableObjectAbstract therefore puts
 * every set field as an attribute of one Bdy element that has no children. Unset fields stay null
 * and are left out, and the attributes come out in getter name order. Writing never calls isValid,
 * so the caller checks it before sending.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

/**
 * The Bdy of an HTTP registration request: the client (edition Edtn, version Vr, OS OSVr/OSBld,
 * device PC, OS user and domain), the transports it takes (TrnspCpb) and the credentials of the
 * extension (Ext, PIN Pn, password SP) with its instance ids (Inst, Cln).
 */
public class HttpRegisterRequestBody extends XmlSerializableObjectAbstract {

    /**
     * An Integer rather than an int, so an unset edition stays null and is left out instead of
     * being written as 0.
     */
    private Integer m_Edtn;
    private String m_Vr;
    private String m_OSVr;
    private String m_OSBld;
    private String m_PC;
    private String m_OSUsr;
    private String m_OSDom;
    private String m_TrnspCpb;
    private String m_Ext;
    private String m_Pn;
    private String m_SP;
    private String m_Inst;
    private String m_Cln;

    @Override
    public String getTagName() {
        return "Bdy";
    }

    /** An extension and a password are needed to register. */
    public boolean isValid() {
        // An empty string counts as missing, just like null; the PIN and all other fields are not
        // checked.
        return m_Ext != null && m_Ext.length() > 0 && m_SP != null && m_SP.length() > 0;
    }

    /**
     * Autoboxed to Integer, so once this is called Edtn is always written.
     */
    public void setEdtn(int value) { m_Edtn = value; }
    public void setVr(String value) { m_Vr = value; }
    public void setOSVr(String value) { m_OSVr = value; }
    public void setOSBld(String value) { m_OSBld = value; }
    public void setPC(String value) { m_PC = value; }
    public void setOSUsr(String value) { m_OSUsr = value; }
    public void setOSDom(String value) { m_OSDom = value; }
    public void setTrnspCpb(String value) { m_TrnspCpb = value; }
    public void setExt(String value) { m_Ext = value; }
    public void setPn(String value) { m_Pn = value; }
    public void setSP(String value) { m_SP = value; }
    public void setInst(String value) { m_Inst = value; }
    public void setCln(String value) { m_Cln = value; }

    /**
     * The text after getAttr_ becomes the attribute name, so renaming a getter changes the XML;
     * there are no getTag_ getters, so the element always closes itself as <Bdy .../>.
     */
    public Integer getAttr_Edtn() { return m_Edtn; }
    public String getAttr_Vr() { return m_Vr; }
    public String getAttr_OSVr() { return m_OSVr; }
    public String getAttr_OSBld() { return m_OSBld; }
    public String getAttr_PC() { return m_PC; }
    public String getAttr_OSUsr() { return m_OSUsr; }
    public String getAttr_OSDom() { return m_OSDom; }
    public String getAttr_TrnspCpb() { return m_TrnspCpb; }
    public String getAttr_Ext() { return m_Ext; }
    public String getAttr_Pn() { return m_Pn; }
    public String getAttr_SP() { return m_SP; }
    public String getAttr_Inst() { return m_Inst; }
    public String getAttr_Cln() { return m_Cln; }
}
