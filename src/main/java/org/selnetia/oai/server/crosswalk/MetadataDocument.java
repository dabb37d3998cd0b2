/*
 * Builds an empty DOM document whose root element is named prefix:rootTag. The root carries xmlns
 * declarations for the metadata prefix, for each extra prefix in the supplied map, and for xsi,
 * plus the xsi:schemaLocation attribute. The constructor stores its arguments and then calls init,
 * so the document exists as soon as the object does. getDocument returns that same document, and
 * clear removes the root's children so it can be filled again while the root and its attributes
 * stay.
 */
package org.selnetia.oai.server.crosswalk;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetadataDocument {

	//INIT LOGGER
	static Logger logger = Logger.getLogger(MetadataDocument.class);
	
	/**
	 * Joined with the prefix as "prefix:rootTag"; for example rootTag "dc" with prefix "oai_dc"
	 * gives "oai_dc:dc".
	 */
	private String rootTag=null;

	private String prefix=null;

	private String namespace=null;

	/**
	 * Maps extra namespace prefixes to their URIs; init iterates it directly, so it must be
	 * non-null, though it may be empty.
	 */
	private HashMap otherNS=null;

	/**
	 * Written verbatim as the xsi:schemaLocation value, i.e. a namespace URI and a schema URL
	 * separated by a space.
	 */
	private String schema=null;
	/**root document*/
	private Document document=null;

	public MetadataDocument(String rootTag,String metadataPrefix,String metadataNamespace,String schema,HashMap nameSpaces) {
		this.rootTag=rootTag;
		this.prefix=metadataPrefix;
		this.namespace=metadataNamespace;
		this.otherNS=nameSpaces;
		this.schema=schema;
		// Must run last because init reads every field set above.
		init();
	}

    private void init(){

   	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		// Reset first so that a builder configuration failure leaves the document null.
		this.document=null;
		try{
			//use the factory to create a documetBuilder
			DocumentBuilder builder = factory.newDocumentBuilder();
			//create a new Document
			this.document = builder.newDocument();

			//examples :
			//<dublinCore xmlns:oai_dc="http://www.openarchives.org/OAI/2.0/oai_dc/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd">
			//<html xmlns:html="http://www.w3.org/1999/xhtml" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.w3.org/1999/xhtml http://www.w3.org/1999/xhtml">
			//<oai_dc:dc xmlns:oai_dc="http://www.openarchives.org/OAI/2.0/oai_dc/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
			Element root = this.document.createElement(prefix+":"+rootTag);
			logger.debug("MetaDataDocument::init : \nrooTag : "+rootTag+
					"\nprefix :"+prefix+
					"\nnamespace : "+namespace);
			// Declarations are written as plain attributes on an element made with createElement;
			// for example prefix "oai_dc" yields xmlns:oai_dc with the given namespace.
			root.setAttribute("xmlns:"+prefix,namespace);
			//other Namespace
			Iterator keys = otherNS.keySet().iterator();
			//xmlns:dc="http://purl.org/dc/elements/1.1/"
			while(keys.hasNext())
			{
				String other_prefix=(String)keys.next();
				String other_namespace=(String)this.otherNS.get(other_prefix);
				// setAttribute replaces an existing value, so an extra prefix equal to the main
				// prefix overwrites its declaration; order follows HashMap iteration.
				root.setAttribute("xmlns:"+other_prefix,other_namespace);
			}
			//xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
			root.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			//xsi:schemaLocation="http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd">
			root.setAttribute("xsi:schemaLocation",this.schema);
			this.document.appendChild(root);
		}catch(ParserConfigurationException pce){
			// On failure the document stays null, so getDocument then returns null and clear would
			// throw NullPointerException.
			pce.printStackTrace();
		}
    }

    public Document getDocument(){
   		// Returns the live document, not a copy, so callers fill and change the same instance.
   		return this.document;
    }
		/**
		*
		*
		* remove all dc elment from the doc except root tag
		*
		*
		*/
		public void clear(){
	  		Element root = this.document.getDocumentElement();
				NodeList childs  = root.getChildNodes(); 
				//the node list is live, so remove from the end
				for(int i=childs.getLength()-1;i>=0;i--)
				{
					Node child = childs.item(i);
					// Only child nodes are removed; the root's attributes, including the namespace
					// declarations, are kept.
					root.removeChild(child);
				}
		}
}
