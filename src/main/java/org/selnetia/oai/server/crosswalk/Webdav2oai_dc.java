/*
 * Crosswalks a native Webdav item, a HashMap of string properties, into an oai_dc XML string by
 * plain concatenation. The constructor gives the Crosswalk base the oai_dc namespace and schema
 * pair and reads a catalog URL property. isAvailableFor accepts any non-null item. createMetadata
 * writes a fixed list of Dublin Core elements from fixed keys in a fixed order.
 */
package org.selnetia.oai.server.crosswalk;

import java.util.HashMap;
import java.util.Properties;

import ORG.oclc.oai.server.crosswalk.Crosswalk;
import ORG.oclc.oai.server.verb.CannotDisseminateFormatException;
import ORG.oclc.oai.util.OAIUtil;

/**
 * If the OAI item is in the native Webdav item format, then this class crosswalks
 * the native data to oai_dc (Dublin Core).
 */

public class Webdav2oai_dc extends Crosswalk {

    private static final String elementName = "oai_dc:dc";
    private static final String elementStart = "<" + elementName;
    private static final String elementEnd = elementName + ">";
    private String webdavpath = null;


    public Webdav2oai_dc(Properties properties) {
        super("http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
        // Null when the property is absent from the configuration.
        webdavpath =
            properties.getProperty("WebdavOAICatalog.url");
    }


    public boolean
    isAvailableFor(Object nativeItem) {
	if(nativeItem!=null)
            return true;
        else
            return false;
    }


    public String
    createMetadata(Object nativeItem) throws CannotDisseminateFormatException {
        String xmlns = " xmlns:oai_dc=\"http://www.openarchives.org/OAI/2.0/oai_dc/\"";
        xmlns += " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"";
        xmlns += " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        xmlns += " xsi:schemaLocation=\"http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd\"";
        String result = "<oai_dc:dc" + xmlns+ ">";
	// The cast sits outside the try, so a non-HashMap item throws ClassCastException to the
	// caller.
	HashMap hash=(HashMap)nativeItem;
	String value=null;
	try{
		value=(String)hash.get("title");
		// String.valueOf turns a missing key into the text "null", so an absent title yields
		// <dc:title>null</dc:title> rather than no element.
		result+="<dc:title>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:title>";
		value=(String)hash.get("author");
		result+="<dc:creator>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:creator>";
		value=(String)hash.get("co-author");
		// A missing co-author leaves value null, so equals throws; the catch then skips every
		// later element, leaving only title and creator.
		if(!value.equals(""))
			result+="<dc:creator>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:creator>";
		value=(String)hash.get("keywords");
		result+="<dc:subject>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:subject>";
		value=(String)hash.get("description");
		result+="<dc:description>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:description>";
		value=(String)hash.get("D:modificationdate");
		result+="<dc:date>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:date>";
		value=(String)hash.get("main-language");
		result+="<dc:language>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:language>";
		value=(String)hash.get("webdavurl");
		result+="<dc:source>"+OAIUtil.xmlEncode(String.valueOf(value))+"</dc:source>";
	}catch(Exception e){
	}
	// Appended after the try, so the element is closed even when extraction stops early.
	result+="</oai_dc:dc>";
	return result;
    }


}
