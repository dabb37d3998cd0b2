package org.selnetia.oai.server.catalog;

import java.util.HashMap;

/**
 * Converts between a Webdav item, its local identifier (the full
 * webdav url of the document) and its OAI identifier
 * ("oai:" + repositoryIdentifier + ":" + local identifier).
 *
 */
public class IDConverter
{
    private static final String OAI_SCHEME = "oai:";

    public static String getLocalIdentifier(Object nativeItem)
    {
        return (String) ((HashMap) nativeItem).get("webdavurl");
    }

    public static String getOAIIdentifier(Object nativeItem, String repositoryIdentifier)
    {
        return OAI_SCHEME + repositoryIdentifier + ":" + getLocalIdentifier(nativeItem);
    }

    /**
     * Returns the local identifier of an OAI identifier; the repository
     * identifier holds no ':', so the local identifier follows the second one.
     */
    public static String fromOAIIdentifier(String identifier)
    {
        return identifier.substring(identifier.indexOf(':', OAI_SCHEME.length()) + 1);
    }
}
