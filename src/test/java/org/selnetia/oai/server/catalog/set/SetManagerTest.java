/*
 * Checks SetManager against the setSpecs.xml that the web application ships, and against a small
 * set file, written to a temporary folder, whose name and description hold escaped markup.
 */
package org.selnetia.oai.server.catalog.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sets of the shipped setSpecs.xml, and of a set file with markup in its text.
 */
public class SetManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A relative path, so these tests must run from the project root.
     */
    private File setFile = new File("src/main/webapp/WEB-INF/setSpecs.xml");

    @Test
    public void putsDocumentIntoItsSetOnly()
    {
        HashMap item = new HashMap();
        item.put("selnetia:keywords", "algebre,mathematiques");
        // The keywords satisfy only the math set's matchers, so the list holds math alone and not
        // info.
        assertEquals(Arrays.asList(new String[] {"math"}), new SetManager(setFile).getSetSpecsFromItem(item));
    }

    @Test
    public void listsSetsWithDescriptionInOaiDc()
    {
        String[] sets = new SetManager(setFile).loadSetsFromFile(setFile);
        assertEquals(2, sets.length);
        // Each set becomes one XML string, in file order, with its description wrapped in an
        // oai_dc record.
        assertTrue(sets[1], sets[1].startsWith("<set><setSpec>info</setSpec><setName>Computer science</setName><setDescription><oai_dc:dc "));
        assertTrue(sets[1], sets[1].endsWith("<dc:description>Documents whose keywords speak of informatique</dc:description></oai_dc:dc></setDescription></set>"));
    }

    @Test
    public void escapesMarkupOfSetNameAndDescription() throws Exception
    {
        File file = folder.newFile("setSpecs.xml");
        FileWriter writer = new FileWriter(file);
        // The parser turns &amp; and &lt; into & and <, so the output must escape them again to
        // stay well-formed.
        writer.write("<sets><set><setSpec>rd</setSpec><setName>R&amp;D</setName>"
                + "<setDescription>a &lt; b</setDescription></set></sets>");
        writer.close();
        String[] sets = new SetManager(file).loadSetsFromFile(file);
        assertTrue(sets[0], sets[0].startsWith("<set><setSpec>rd</setSpec><setName>R&amp;D</setName>"));
        assertTrue(sets[0], sets[0].contains("<dc:description>a &lt; b</dc:description>"));
    }
}
