/*
 * Maps native Webdav items, which are HashMaps, onto the record parts the RecordFactory base asks
 * for. The constructor builds a CrosswalkHashMap from the same properties and requires a
 * repository identifier. Identifier conversion is handed to IDConverter, while the datestamp and
 * set specs are read from fixed keys of the item map. Deletion is always false, and abouts and
 * quickCreate always return null.
 */
package org.selnetia.oai.server.catalog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.selnetia.oai.server.OAIBadConfigurationException;
import org.selnetia.oai.server.crosswalk.CrosswalkHashMap;
import ORG.oclc.oai.server.catalog.RecordFactory;

/**
 * The WebdavRecordFactory class encapsulates the information regarding
 * how the Webdav native format data are mapped to the configured
 * metadata formats.
 * 
 */

public class WebdavRecordFactory extends RecordFactory {

    /**
     * Set once in the constructor and passed to IDConverter whenever an OAI identifier is built.
     */
    private String repositoryIdentifier = null;


    public WebdavRecordFactory(Properties properties)
        throws IllegalArgumentException, OAIBadConfigurationException {

        // The crosswalk map is built before the identifier check, so a bad crosswalk configuration
        // throws OAIBadConfigurationException before a missing identifier is noticed.
        super(new CrosswalkHashMap(properties) );
        
            repositoryIdentifier =
                properties.getProperty("WebdavRecordFactory.repositoryIdentifier");

        if (repositoryIdentifier == null)
            throw new IllegalArgumentException("WebdavRecordFactory.repositoryIdentifier is missing from the properties file");
    }


    public String
    fromOAIIdentifier(String identifier) {
        try {
            // Any exception from the conversion is swallowed and null is returned, so callers must
            // read null as an identifier that could not be converted.
            return IDConverter.fromOAIIdentifier(identifier);

        } catch (Exception e) {
        }

        return null;
    }


    public String
    getOAIIdentifier(Object nativeItem) {
        return IDConverter.getOAIIdentifier(nativeItem, repositoryIdentifier);
    }

    public String
    getLocalIdentifier(Object nativeItem) {
	return IDConverter.getLocalIdentifier(nativeItem);
    }

    public String
    getDatestamp(Object nativeItem) throws IllegalArgumentException {
        // Throws ClassCastException if the item is not a HashMap, and returns null when the
        // "datestamp" key is absent.
        return (String) ((HashMap) nativeItem).get("datestamp");
    }

    public Iterator
    getSetSpecs(Object nativeItem) throws IllegalArgumentException {
	// A missing "setSpecs" entry, or any exception such as a failed cast, gives null rather than
	// an empty iterator.
	try {
		List setSpecs = (List) ((HashMap) nativeItem).get("setSpecs");
	    	if (setSpecs != null)
			return setSpecs.iterator();
        }catch( Exception ex){
		return null;
	}
        return null;
    }


    public Iterator
    getAbouts(Object nativeItem) throws IllegalArgumentException {
        return null; /* abouts is an optional field in OAI responses */
    }


    public boolean
    isDeleted(Object nativeItem) throws IllegalArgumentException {
        // Every item is reported as present.
        return false;
    }


    public String
    quickCreate(Object nativeItem, String schemaLocation, String metadataPrefix) {
        return null;
    }

}
