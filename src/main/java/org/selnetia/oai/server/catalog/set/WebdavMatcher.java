package org.selnetia.oai.server.catalog.set;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
*
*WebdavMatcher class :
*matches a regular expression against a value of a webdav item tag
* 
*
*/
public class WebdavMatcher
{
	//INIT LOGGER
	static Logger logger = Logger.getLogger(WebdavMatcher.class);
	
	/**TAGNAME to search in webdav item*/
	private String tagname;

	/**whether the tag holds multiple values*/
	private boolean multivalue;

	/*DEFINE THE MULTIVALUE DELIMITER*/
	private String delimiter;
	
	private String regexp;
	
	public WebdavMatcher(String tagname,boolean multivalue,String delimiter,String regexp)
	{
		this.tagname=tagname;
		this.multivalue=multivalue;
		this.delimiter=delimiter;
		this.regexp=regexp;
	}
	
	public String getTagName()
	{
		return this.tagname;
	}

	public boolean exec(String str)
	{
		boolean matched=false;
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher( str);
		if(matcher.find())
		{
			logger.debug("found \"" + matcher.group() + "\" starting at " +
					   "index " + matcher.start() + " and ending at index " + matcher.end() + ".");
			matched=true;
		}
		return matched;
	}
	
	
}
