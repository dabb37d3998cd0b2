package org.selnetia.oai.server.catalog.set;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import ORG.oclc.oai.util.OAIUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
* 
* Set Manager implemantation :
* manage all setSpec's operation related
* information
* 
* 
*/
public class SetManager
{

	//INIT LOGGER
	static Logger logger = Logger.getLogger(SetManager.class);
	
	//setDeclarationFile
	private File setFile;
	//A set of SetMatchers used to find setSpec/setName for
	//each setDeclaration  
	private ArrayList matchers;
	
	public SetManager(File setFile)
	{
		this.setFile=setFile;	
		SetMatcherFactory factory = new SetMatcherFactory();
		matchers =  factory.createSetMatchers(setFile);
	}
	
	/**
	* 
	* Return an ArrayList of all setSpec matched for item
	* 
	* 
	* @param: item Item to search setSpes
	* @return: ArrayList ArrayList that contain setSpec that match
	* 
	*/
	public ArrayList getSetSpecsFromItem(Object item)
	{
		ArrayList matched = new ArrayList();
		
		for (int i=0;i<matchers.size();i++)
		{
			SetMatcher matcher = (SetMatcher)matchers.get(i);
			String setSpec = matcher.getSetSpec(item);
			if (setSpec!=null) matched.add(setSpec);
		}
		
		return matched;
	}
	
	/**
	*	 load sets xml DOM elements from a file (setFile) and return an array of String
	*         take into consideration only the setSpec, setName and setDescription of each set element
	*	 return an array of set string (the xml content of the set element)
	*	@param File setFile the set file input
	*		         A valid set file (xml doc)
	        *
	*/
	public String[] loadSetsFromFile(File setFile)
	{
		Document doc=null;
		//create the factory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String[] setsArray={""};
		ArrayList setsList=new ArrayList();
		try{
			//do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(setFile);
		}catch (Exception ex) {
			logger.error("SetManager::loadSetsFromFile  " + ex.getClass().getName() + " : " + ex.getMessage());
			return setsArray;
		}
		//now we go to parse doc and fill our String[] setsDom
		try{
					
			//for each declare set
			NodeList results = doc.getElementsByTagName("set");
			for(int i=0; i < results.getLength(); i++) {
				//to parse the setNode(result)
				Node curResultNode = results.item(i);
				Element el = (Element)curResultNode;
				String tagName = el.getTagName();
				logger.debug("Element :"+tagName);
				String set="<"+tagName+">";
				NodeList subelements = el.getChildNodes();
				for (int j = 0; j < subelements.getLength(); j++) 
				{
					try{ //not all subelements are instance of Element
						//throw exception on the nodes 
						/*for exemple
						Element :set
							(source unknown):
						Element :setSpecs
						*/
						Element subel = (Element)subelements.item(j);
						String subTagName = subel.getTagName();
						logger.debug("\n\tsub-element :" +subTagName);
						if (subTagName.equals("setSpec") || subTagName.equals("setName") || subTagName.equals("setDescription"))
						{
							set+="<"+subTagName+">";
							//an empty element gives an empty value; the text is escaped for the set's xml
							String nodeValue = (subel.getFirstChild() == null) ? "" : OAIUtil.xmlEncode(subel.getFirstChild().getNodeValue());
							//setDescription content is wrapped in oai_dc format
							if (subTagName.equals("setDescription")) {
								set += getDCDescriptionTagContent(nodeValue);
							}
							else {
								set+=nodeValue;
							}
							set+="</"+subTagName+">";
						}
					}
					catch (ClassCastException ex1){
					}
				}
				set+="</"+tagName+">";
				logger.debug(set);
				setsList.add(set);
			}//end results
			Object[] ar=setsList.toArray();
			setsArray=new String[ar.length];
			for (int i=0;i<ar.length;i++)
			{
				setsArray[i]=(String)ar[i];
			}
		}catch (Exception ex) {
		 	logger.error("SetManager::loadSetsFromFile  " + ex.getClass().getName() + " : " + ex.getMessage());
		}
		return setsArray;
	}//end loadSetsFromFile

	private String getDCDescriptionTagContent(String nodeValue) {
		String descText = 
			"<oai_dc:dc xmlns:oai_dc=\"http://www.openarchives.org/OAI/2.0/oai_dc/\" " +
			"\n xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
			"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"\n xsi:schemaLocation=\"http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd\"" +
			"><dc:description>" +
			nodeValue+
			"</dc:description>"+
			"</oai_dc:dc>";
		return descText;
	}

}
