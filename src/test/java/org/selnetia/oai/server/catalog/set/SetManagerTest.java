package org.selnetia.oai.server.catalog.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The sets of the shipped setSpecs.xml.
 */
public class SetManagerTest
{
    private File setFile = new File("src/main/webapp/WEB-INF/setSpecs.xml");

    @Test
    public void putsDocumentIntoItsSetOnly()
    {
        HashMap item = new HashMap();
        item.put("selnetia:keywords", "algebre,mathematiques");
        assertEquals(Arrays.asList(new String[] {"math"}), new SetManager(setFile).getSetSpecsFromItem(item));
    }

    @Test
    public void listsSetsWithDescriptionInOaiDc()
    {
        String[] sets = new SetManager(setFile).loadSetsFromFile(setFile);
        assertEquals(2, sets.length);
        assertTrue(sets[1], sets[1].startsWith("<set><setSpec>info</setSpec><setName>Computer science</setName><setDescription><oai_dc:dc "));
        assertTrue(sets[1], sets[1].endsWith("<dc:description>Documents whose keywords speak of informatique</dc:description></oai_dc:dc></setDescription></set>"));
    }
}
