package org.selnetia.oai.server.catalog.set;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
*
*SetMatcherFactory class :
*builds one SetMatcher for each set of the set file, from its setSpec
*and its webdav-matcher elements
*
*/
public class SetMatcherFactory
{
	//INIT LOGGER
	static Logger logger = Logger.getLogger(SetMatcherFactory.class);

	/**
	*
	* @param: setFile the set file (xml doc)
	* @return: ArrayList of SetMatcher, empty if the file can't be read
	*
	*/
	public ArrayList createSetMatchers(File setFile)
	{
		ArrayList setMatchers = new ArrayList();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			//do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(setFile);
			NodeList sets = doc.getElementsByTagName("set");
			for (int i=0; i < sets.getLength(); i++)
			{
				Element set = (Element)sets.item(i);
				String setSpec = set.getElementsByTagName("setSpec").item(0).getFirstChild().getNodeValue();
				ArrayList matchers = new ArrayList();
				NodeList matcherNodes = set.getElementsByTagName("webdav-matcher");
				for (int j=0; j < matcherNodes.getLength(); j++)
				{
					Element el = (Element)matcherNodes.item(j);
					matchers.add(new WebdavMatcher(el.getAttribute("tagname"),
						"true".equals(el.getAttribute("multivalue")),
						el.getAttribute("delimiter"),
						el.getAttribute("regexp")));
				}
				logger.debug("set "+setSpec+" : "+matchers.size()+" matchers");
				setMatchers.add(new SetMatcher(setSpec,matchers));
			}
		}catch (Exception ex) {
			logger.error("SetMatcherFactory::createSetMatchers  " + ex.getClass().getName() + " : " + ex.getMessage());
		}
		return setMatchers;
	}
}
