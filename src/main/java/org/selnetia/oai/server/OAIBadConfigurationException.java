package org.selnetia.oai.server;

/**
 *   Exception which is thrown if OAI doesn't find a valid configuration.
 *
 */
public class OAIBadConfigurationException
    extends Exception
{
    /**
     *  Constructor.
     *
     * @param msg Details of this exception.
     */
    public OAIBadConfigurationException(String msg)
    {
        // Carries only the message text; there is no cause chain, so callers must put the detail
        // into the string.
        super(msg);
    }
}
