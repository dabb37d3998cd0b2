package org.selnetia.oai.server.catalog.set;

import java.util.ArrayList;
import java.util.HashMap;

/**
*
*SetMatcher class :
*gives the setSpec of one declared set to the webdav items
*that one of its WebdavMatchers matches
*
*/
public class SetMatcher
{
	private String setSpec;

	/**the WebdavMatchers of the set*/
	private ArrayList matchers;

	public SetMatcher(String setSpec,ArrayList matchers)
	{
		this.setSpec=setSpec;
		this.matchers=matchers;
	}

	/**
	*
	* @param: item webdav item (HashMap of its properties)
	* @return: the setSpec if the item belongs to the set, else null
	*
	*/
	public String getSetSpec(Object item)
	{
		for (int i=0;i<matchers.size();i++)
		{
			WebdavMatcher matcher = (WebdavMatcher)matchers.get(i);
			String value = (String)((HashMap)item).get(matcher.getTagName());
			if (value!=null && matcher.exec(value)) return setSpec;
		}
		return null;
	}
}
