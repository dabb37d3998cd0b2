package org.selnetia.oai.server.crosswalk;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.selnetia.oai.server.OAIBadConfigurationException;
import ORG.oclc.oai.server.crosswalk.CrosswalkItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CrosswalkHashMap extends HashMap{

	//INIT LOGGER
	static Logger logger = Logger.getLogger(CrosswalkHashMap.class);
	
	
    public CrosswalkHashMap(Properties properties) throws OAIBadConfigurationException{
	 	//get all crosswalk map files
		//first we get the list of mapfiles
		String mapFiles=properties.getProperty("Selnetia.Crosswalk.mapFiles");
		//next we get the directory where mapfiles are
		String mapDir=properties.getProperty("Selnetia.Crosswalk.mapDir");
		
		//mapFiles is a comma separated list of file names
		if(mapFiles==null||mapDir==null)
		{
			throw new OAIBadConfigurationException("Selnetia.Crosswalk.mapFiles and Selnetia.Crosswalk.mapDir must be set in propeties file.");	
		}			
		
		//make sure the directory ends with a slash
		if(!mapDir.endsWith("/"))
			mapDir+="/";

		//build metadata formats
		String mapFile=null;
		StringTokenizer st = new StringTokenizer(mapFiles,",");
		logger.debug("mapDir : "+mapDir);
		int i=0;
		while(st.hasMoreElements())
		{
			mapFile=st.nextToken();
			logger.debug("mapFile "+i+" : "+mapFile);
			addCrossItemFromFile(mapDir+mapFile);
			i++;
		}//end while
    }
		
    /**
	*
	* add a new crosswalk item to the hashmap filled from formatfile
	* the formatFile contain details about metadata-prefix schema and metadata-namespace 
	* necessary to identify the dissimeminate format
	*
	* @param String formatfile : the path to the format file
	*
	*/
	private void addCrossItemFromFile(String formatfile)
	{
		//PROPERTIES TO BIULD FORMAT LIST
   	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String prefix=null;
		String metaSchema=null;
		String metaNamespace=null;
		try{
			//do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			//use the factory to create a documetBuilder
			DocumentBuilder builder = factory.newDocumentBuilder();
			//create a new Document
			Document doc = builder.parse(new File(formatfile));
			Element el=doc.getDocumentElement();
			metaSchema=el.getAttribute("schema");
			prefix=el.getAttribute("metadata-prefix");
			metaNamespace=el.getAttribute("metadata-namespace");
		}catch (Exception ex) {
			logger.error("addCrossItemFromFile : properties parsing error "+ "from "+formatfile+"\n"+ex.getLocalizedMessage());
		}
		//CrosswalkItem
		//put them in the hashmap then ready to process
		try{
			WebdavCrosswalk crossWalk = new WebdavCrosswalk(formatfile,metaSchema);
			
			logger.debug("create crosswalk : "+metaSchema+"\nfrom "+formatfile);		
			CrosswalkItem ci=new CrosswalkItem(prefix,metaSchema,metaNamespace,crossWalk);
			this.put(prefix,ci);
			logger.debug("CrosswalkItem added for : "+prefix);
		}catch(Exception ex){
			logger.error("Unable to create crosswalk :"+ex);
		}
	}//end addCrossItemFromFile


}//end class
