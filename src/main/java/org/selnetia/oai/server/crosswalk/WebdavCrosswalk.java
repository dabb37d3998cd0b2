/*
 * Turns a map of WebDAV property values into an XML metadata record, driven by an XML format file
 * that is parsed once at construction. The file's root attributes give the prefix, namespace,
 * schema and root tag, its namespace elements give prefix-to-URI pairs, and its mapping-attr
 * elements say which map key feeds which output element. On each request, parseFormat reads every
 * mapping-attr, turns each present value into one or more DestTag entries through
 * parseDestFormatName and parseAttributes, and mergeTagList builds and serializes a fresh DOM from
 * those entries. Any failure along the way is logged and surfaces as
 * CannotDisseminateFormatException.
 */
package org.selnetia.oai.server.crosswalk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import ORG.oclc.oai.server.crosswalk.Crosswalk;
import ORG.oclc.oai.server.verb.CannotDisseminateFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Crosswalk that maps a hash of WebDAV properties to the metadata format
 * described by an XML format file.
 */

public class WebdavCrosswalk extends 
	Crosswalk {

	    static Logger  logger  = Logger.getLogger(WebdavCrosswalk.class);

	    private String rootTag = null;
	    private String formatFile =  null;
	    private String metadataPrefix =  null;
	    private String schema = null;
	    private String metadataNamespace = null;
	    /**
	     * Prefix to namespace URI pairs read from the format file's namespace elements; null if
	     * reading one of them failed.
	     */
	    private HashMap nameSpaces = null;
	    private MetadataDocument metaDoc = null;
	    
	    /**
	     * Kept after construction because parseFormat re-reads the mapping-attr elements from it
	     * on every call.
	     */
	    private Document formatDoc = null;

	    /**
	     * The format file is parsed here, once, so a bad path or malformed file only shows up as a
	     * logged error and later dissemination failures.
	     */
	    public WebdavCrosswalk (String formatfile, String schemaLoc) {

		super(schemaLoc);
				
		formatFile = formatfile;
		initContext(formatfile);
	    }


	    /**
	     * returns if crosswalk is availible or not
	     * @param nativeItem
	     * @return
	     */
	    public boolean isAvailableFor(Object nativeItem) {
		// Any non-null item counts as available; whether it is really a usable HashMap is only
		// found out in createMetadata.
		if (nativeItem != null) return true;
		return false;
	    }

	    /**
	     * Transforms the native item into the configured metadata format
	     * @param nativeItem
	     * @return metadata
	     */
	    public String createMetadata(Object nativeItem)
		throws CannotDisseminateFormatException {

		// Every exception from parsing, including a ClassCastException when the item is not a
		// HashMap, is reported as a dissemination failure for this prefix.
		try {

		    return parseFormat(nativeItem);

		} catch (Exception e) {

		    throw new CannotDisseminateFormatException
			(this.metadataPrefix);
		}
	    }

	    /**
	     * Initialize the crosswalk context
	     *
	     */
	    private void initContext(String formatfile) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Comment nodes in the format file are dropped, so they never show up as mapping or
		// namespace elements.
		factory.setIgnoringComments(true);
				
		DocumentBuilder builder = null;
		
		try {
		    // The parser is told not to load external general or parameter entities referenced
		    // from the format file.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    builder = factory.newDocumentBuilder();
		    formatDoc = builder.parse(new File(formatfile));
		    
		    Element el = formatDoc.getDocumentElement();
		    // DOM getAttribute returns an empty string, not null, when an attribute is absent, so
		    // missing root attributes become empty strings.
		    metadataPrefix = el.getAttribute("metadata-prefix");
		    schema = el.getAttribute("schema");
		    
		    metadataNamespace = el.getAttribute("metadata-namespace");
		    rootTag = el.getAttribute("root-tag");
		    
		    // readNameSpaces reads from the formatDoc field, so it must run after formatDoc is
		    // assigned above.
		    this.nameSpaces = readNameSpaces(formatDoc);
		    
		} catch ( Exception ex ) {
		    // Only logged: construction still goes on, leaving fields null or set only as far as
		    // parsing got.
		    logger.error("WebdavCrosswalk::initContext :" + ex.getMessage());
		}

		metaDoc = new MetadataDocument(this.rootTag, metadataPrefix, metadataNamespace, 
						schema, nameSpaces); 
		logger.debug("create dom doc with root :" + rootTag);
		
	    }

	
	    /**
	     * gets the namespaces from config
	     * @param doc
	     * @return
	     */
	    private HashMap readNameSpaces(Document doc) {
	    	
	    	HashMap map = new HashMap();
	    	// Reads the formatDoc field; every element named namespace anywhere in the file is
	    	// taken, in document order.
	    	org.w3c.dom.NodeList mapNodes = formatDoc.getElementsByTagName("namespace");
	    	
	    	for( int nodeIndex=0; nodeIndex < mapNodes.getLength(); nodeIndex++) {
	    		try {
	    			Element el = (Element)mapNodes.item(nodeIndex);
		    		String prefix = el.getAttribute("prefix");
		    		String namespace = el.getAttribute("uri");
		    		// A repeated prefix overwrites the earlier URI.
		    		map.put(prefix, namespace);
	    		}
	    		catch(Exception exp) {
				logger.error(exp.getMessage() + "\nnamespaces :" + map.toString());
				// One bad entry discards the whole map.
				return null;
	    		}
	    	}
	    	logger.debug("namespaces :"+ map.toString());
	    	return map;
	    }

	    /**
	     * Creates a string buffer containing a metadataformat
	     * @param nativeItem : HashMap
	     * @return String
	     * @throws CannotDisseminateFormatException
	     */
	    private String parseFormat(Object nativeItem) throws CannotDisseminateFormatException {

			logger.debug("entering parseFormat");
		
	 		
			String xmlns =  " xmlns:" + metadataPrefix + "=\"" + metadataNamespace + "\"";
		
			xmlns += "\n" + nameSpaces;
			xmlns += "\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
			xmlns += "\n xsi:schemaLocation=\"" +schema + "\"";
		
			String result = "<" + rootTag + xmlns + ">";
	 
			// Cleared by any required mapping with no value; the loop still runs to the end and
			// the exception is thrown only after merging.
			boolean canDisseminate = true;
					
			// The item is expected to map property names to String values.
			HashMap hash= (HashMap)nativeItem;
						
			try {
					
			    // Output elements are produced in the order the mapping-attr elements appear in
			    // the format file.
			    NodeList mapNodes = formatDoc.getElementsByTagName("mapping-attr");
			    ArrayList tagList = new ArrayList();

			    for( int nodeIndex=0; nodeIndex < mapNodes.getLength(); nodeIndex++) {
				try {
				    
				    Node curResultNode = mapNodes.item(nodeIndex);
				    Element el = (Element)curResultNode;
				  
				    String sourceName = el.getAttribute("source");
				    String destFormatName = el.getAttribute("dest");
				    String required = el.getAttribute("required");
				    String multiParse = el.getAttribute("multiParse");
				    String attributes = el.getAttribute("attributes");


				    // A key missing from the map gives null, which simply produces no element
				    // unless the mapping is required.
				    String sourceValue = (String) hash.get(sourceName); 
					
				    // Only the exact value "yes" makes a mapping required; a null or empty value
				    // then blocks dissemination.
				    if (required != null && required.equals("yes")) {
					canDisseminate = canDisseminate && sourceValue != null && sourceValue.length() > 0;
				    }

				    // The date is shortened before the emptiness check, so a value under ten
				    // characters throws here and the whole record fails.
				    if (destFormatName.equals("etdms:date")) {
					sourceValue = UTCtoETDMSDate(sourceValue);
				    }
				    
				    logger.debug("webdavName :" + sourceName + "\t desFormatName : " + destFormatName);
					
									
				    if(sourceValue != null && sourceValue.length() > 0) {
					// Each character of multiParse is a separate delimiter and empty tokens are
					// skipped, so "a;b" with ";" gives two elements with the values a and b.
					if(!multiParse.equals("")) {
					    StringTokenizer st = new StringTokenizer(sourceValue, multiParse);
					    while(st.hasMoreTokens()) {
						DestTag tag = parseDestFormatName(destFormatName, st.nextToken(), attributes);
						tagList.add(tag);
					    }
					} else {
					    //build mapping dest tag value					
					    DestTag tag = parseDestFormatName(destFormatName, sourceValue, attributes);
					    tagList.add(tag);
					}
				    }
				} catch(Exception exp) {
				    logger.error(exp.toString());
				    // One bad mapping aborts the whole record rather than just skipping that
				    // element.
				    throw new CannotDisseminateFormatException(this.metadataPrefix);
				}
			    }                
			    //add dest tag nodes for template back to root element
			 	    
			    result = mergeTagList(tagList);
			    
			} catch (Exception exp) {
			    logger.error(exp.getClass().getName() + " : " + exp.getMessage());
			    throw new CannotDisseminateFormatException(this.metadataPrefix);
			}
	 
			// Reached only when no exception occurred; a missing required value still fails here.
			if (canDisseminate)
				return result;
		
			throw new CannotDisseminateFormatException(this.metadataPrefix);
	    }
	 
	 
	    /**
	     * Keeps the first ten characters of the timestamp, the date part of an ISO-style
	     * timestamp; for example a 20-character UTC string is reduced to its first 10.
	     */
	    private String UTCtoETDMSDate(String utc) {

		if (utc == null)
		    return null;
		
		String res = utc.substring(0,10);
				
		return res;
		
	    }

	    /**
	     * Parse the destination format name
	     */
	    private DestTag parseDestFormatName(String dest, String value, String attributes) {
		logger.debug("entering parseDestFormat : dest :" + dest);
		
		HashMap attrMap = null;
		
		// With no attributes configured attrMap stays null and the value is used as given.
		if (!attributes.equals("")) {
		    attrMap = new HashMap();
		    //get the attribute values from the source string
		    value = parseAttributes(attributes, value, attrMap);
		}
		
		//tag ext:myTag -> data is stored in a tag for this element
		//ext:path/path/tag -> the path elements form a tree of nodes above the tag
					
		int last = dest.lastIndexOf("/");	

		DestTag tag = new DestTag(); 

		String prefix = "";
		// The prefix is everything before the first colon; with no colon it is empty and the
		// substrings below start at index 0.
		int pref_index = dest.indexOf(":");
		if (pref_index != -1)
		    prefix = dest.substring(0, pref_index);

		// For "etdms:degree/name" this gives prefix etdms, tag name, XBase degree and XBaseArray
		// [degree]; for "etdms:title" the tag is title, XBase is empty and XBaseArray stays null.
		if (last != -1) {
		    logger.debug("tag with path");
		
		    tag.prefix = prefix;
		    tag.tag = dest.substring(last + 1);
		    tag.XBase = dest.substring(pref_index + 1, last);
		    tag.value = value;
		    tag.attrMap = attrMap;
		    //parse XBase substrings and build array	
		    StringTokenizer st = new StringTokenizer(tag.XBase, "/");
		    ArrayList elements = new ArrayList();
		    while (st.hasMoreElements()) {
			String path_element = st.nextToken();
			elements.add(path_element);
			logger.debug("parseDestFormat : path element :" + path_element);
		    }
		    tag.XBaseArray = elements;
		}
		else {
		    logger.debug("no path tag");
		
		    tag.prefix = prefix;
		    tag.tag = dest.substring(pref_index + 1);
		    tag.XBase = "";
		    tag.value = value;
		    tag.attrMap = attrMap;
		} 

		logger.debug("parseDestFormat for:" + dest + tag);

		return tag;
	    }
	 
	    
	    //fills attrMap from a value of the form {val1,val2}text using the names in attributes, returns text
	    private String parseAttributes(String attributes, String value, HashMap attrMap) {
	    	
	    	//searched strings are in form value = {val1,val2}text
	    	//and attributes = att1,att2	    	
	    	int accIndex = value.indexOf("{");
	    	// Only the first "{" and the first "}" in the value are used.
	    	int endIndex = value.indexOf("}");
	    	
	    	if (accIndex == -1 || endIndex == -1)
	    		return value;// no attribute
	    	
	    	//tokenizes attributes names
	    	ArrayList attrNames = new ArrayList();
	    	StringTokenizer stNames = new StringTokenizer(attributes, ",");
	    	
	    	while (stNames.hasMoreTokens())
	    		attrNames.add(stNames.nextToken());
	    		    	
	    	//tokenizes value of attributes {val1,val2}
	    	ArrayList attrValues = new ArrayList();
	    	String values = value.substring(accIndex+1, endIndex);	    	
	    	
	    	StringTokenizer stValues = new StringTokenizer(values, ",");
	    	
	    	while(stValues.hasMoreTokens())
	    		attrValues.add(stValues.nextToken());
	         
	    	
	    	// With attributes "lang,type" and value "{en,main}Title", lang=en and type=main are
	    	// stored; fewer values fill only the leading names, more values store none at all.
	    	if (attrValues.size() <= attrNames.size()) {
	    		for (int i=0; i<attrValues.size(); i++){
	    			attrMap.put(attrNames.get(i), attrValues.get(i));
	    		}
	    	}
	    	else 
	    		logger.error("parseAttributes : too many values exceed attributes number");
	    	
	    	// The braced part is stripped even when the values were rejected, so "{en,main}Title"
	    	// always comes back as "Title".
	    	value = value.substring(endIndex+1);
	    	
	    	return value;
	    }


	    /**
		 * Builds dest format final xml document (start from blank MetadataDocument)
		 * @param tagList
		 * @return String
		 */
	    private String mergeTagList(ArrayList tagList) throws CannotDisseminateFormatException {

		logger.debug("entering mergeTagList array size = " + tagList.size());

		StringBuffer result = new StringBuffer();

		// A new document is built for each record so elements from earlier records never carry
		// over.
		MetadataDocument mergeMetaDoc = new MetadataDocument(this.rootTag, metadataPrefix, metadataNamespace, 
				schema, nameSpaces);
		
				
		int tagIndex = 0;
		Document doc = null;
		Element root = null;

		Element current = null;

		try {

		    	logger.debug("clear dom doc with root :" + rootTag);
			
		    	mergeMetaDoc.clear();
		    	doc = mergeMetaDoc.getDocument();
			
			logger.debug("cleared doc :" + org.selnetia.oai.util.IdentityTransformer.TransformToString(doc));

			//build xml tree for each webDav metadata occurence
			for (tagIndex=0; tagIndex < tagList.size(); tagIndex++) {

				DestTag tag =(DestTag) tagList.get(tagIndex);
	
			    	logger.debug("mergeTagList : \n_____ mergeTagList _____ " + tag);
				
				//get doc
			    	doc = mergeMetaDoc.getDocument();
			    	
				//Update metadata document
				root = doc.getDocumentElement();

				//build XBase elements chain
				current = root;

				// Path elements are shared: records with the same path nest their leaves under one
				// element chain.
				if(tag.XBaseArray != null) {
				    //parse the path source and create / retrieve tree nodes

				    for(int x=0; x < tag.XBaseArray.size(); x++) {

					String nodeName = (String)tag.XBaseArray.get(x);
					// getElementsByTagName searches all descendants, not just direct children, and
					// the first match in document order is reused.
					NodeList nodes = current.getElementsByTagName(tag.prefix + ":" + nodeName);

					if (nodes == null || nodes.getLength() == 0) {
					    logger.debug("create dom element :" + nodeName);
						

					    Element newElement = doc.createElement(tag.prefix + ":" + nodeName);
					    current = (Element)current.appendChild(newElement);				   
					} else {
					    current = (Element)nodes.item(0);						
					}                            
				    }
				}
				
				//add leaf
				logger.debug("create leaf : " +tag.prefix + ":" + tag.tag + "\tvalue : " + tag.value );
				 
				// A leaf is always created anew, so repeated mappings or multiParse tokens become
				// sibling elements.
				Element leaf = doc.createElement(tag.prefix + ":" + tag.tag);
				 			       
				leaf.appendChild(doc.createTextNode(tag.value));
				
				//add attributes to leaf
				if (tag.attrMap != null) {
					// Attribute order on the leaf follows the HashMap's iteration order.
					Iterator attribs = tag.attrMap.keySet().iterator();
					while (attribs.hasNext()) {
						String name = (String) attribs.next();
						String value = (String) tag.attrMap.get(name);
						leaf.setAttribute(name, value);
					}
				}
				
				current.appendChild(leaf);
			}



		    // serialize
		    result.append(org.selnetia.oai.util.IdentityTransformer.TransformToString(doc));

		    //clean xml declaration
		    int xmlStart = result.indexOf("<?");
		    // Removes from "<?" through the first ">" in the buffer, which ends the XML
		    // declaration when it comes first.
		    if (xmlStart != -1)
			result.replace(xmlStart, result.indexOf(">")+1, "");

		} catch (Exception exp) {
		    logger.error(exp.getClass().getName() + " : " + exp.getMessage() + "result : " + result);
		    throw new CannotDisseminateFormatException(this.metadataPrefix);
		}

		return result.toString();

	    }

	


	    /**
	     * One output element: its prefix, the slash-separated path of parent elements, the leaf
	     * name, its text and its optional attributes.
	     */
	    class DestTag implements Comparable {
	 	
		
	    	public String prefix;
	    	public String XBase; 
			public String tag;
			public String value;
			
			
			public ArrayList XBaseArray = null;

			//hash map of attributes, used to add attributes to the leaf
			//stores key = name, value = value
			public HashMap attrMap = null; 
			
			
			/**
			 * Orders tags by path depth only, so tags at equal depth compare as equal whatever
			 * their names.
			 */
			public int compareTo(Object o) {
				
				if (this.countPath() < ((DestTag)o).countPath())
					return -1;
				else if (this.countPath() > ((DestTag)o).countPath())
					return 1;
				else
					return 0;
			}
			
			private int countPath() {
				
				// Counts non-empty path segments, so "a/b" gives 2 and an empty XBase gives 0.
				StringTokenizer st = new StringTokenizer(XBase, "/");
				int count = 0;
				while (st.hasMoreElements()) {
						st.nextToken();
						count++;
				}
				
				return count;
			}
			
			public String toString() {

				String result = "";
				result += "\nprefix :" + prefix;
				result += "\ntag :" + tag;
				result += "\nXBase :" + XBase;
				result += "\nvalue :" + value;
				if(XBaseArray != null) result += "\narray size :" + XBaseArray.size(); 
				else result += "\nNULL array";
		
				return result;
			}
		}

}
