/*
 * Builds records from one document's property map in two ways: through a WebdavRecordFactory
 * configured from oaicat.properties, and through WebdavCrosswalk instances that read small mapping
 * files written to a temporary folder. setUp refills the map before every test, so a test that
 * removes or adds a property affects only itself. The tests cover the mapped output and its
 * escaping, and the cases that must raise CannotDisseminateFormatException.
 */
package org.selnetia.oai.server.crosswalk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.selnetia.oai.server.catalog.WebdavRecordFactory;

import ORG.oclc.oai.server.verb.CannotDisseminateFormatException;

/**
 * Records of a document's property map, through the record factory that
 * AbstractCatalog.factory builds from oaicat.properties, and through crosswalks
 * of small mapping files.
 */
public class WebdavCrosswalkTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebdavRecordFactory factory;
    private HashMap item;

    @Before
    public void setUp() throws Exception
    {
        Properties properties = new Properties();
        properties.load(getClass().getClassLoader().getResourceAsStream("oaicat.properties"));
        factory = new WebdavRecordFactory(properties);
        item = new HashMap();
        // The keys take the forms the catalog gives an item: selnetia: properties, D: live
        // properties, the document's webdavurl and its datestamp.
        item.put("selnetia:title", "Groupes finis");
        item.put("selnetia:author", "Ada Martin");
        item.put("selnetia:keywords", "algebre,mathematiques");
        item.put("D:modificationdate", "2026-12-01T10:00:00Z");
        item.put("webdavurl", "http://localhost:8081/slide/files/groupes.txt");
        item.put("datestamp", "2026-12-01T10:00:00Z");
    }

    private String record(String metadataPrefix) throws Exception
    {
        // The schema URL is looked up in the factory's crosswalks by prefix, the way the catalog
        // passes it to create.
        return factory.create(item, factory.getCrosswalks().getSchemaURL(metadataPrefix), metadataPrefix);
    }

    @Test
    public void mapsPropertiesToOaiDc() throws Exception
    {
        String record = record("oai_dc");
        // The header identifier is oai:selnetia.org: followed by the webdavurl value.
        assertTrue(record, record.contains("<identifier>oai:selnetia.org:http://localhost:8081/slide/files/groupes.txt</identifier>"));
        assertTrue(record, record.contains("<oai_dc:dc xmlns:oai_dc=\"http://www.openarchives.org/OAI/2.0/oai_dc/\""));
        assertTrue(record, record.contains("<dc:title>Groupes finis</dc:title>"));
        // The comma-separated keywords become one dc:subject each, in their given order.
        assertTrue(record, record.contains("<dc:subject>algebre</dc:subject><dc:subject>mathematiques</dc:subject>"));
        assertTrue(record, record.contains("<dc:date>2026-12-01T10:00:00Z</dc:date>"));
    }

    @Test
    public void mapsPropertiesToOaiEtdmsWithItsDate() throws Exception
    {
        String record = record("oai_etdms");
        assertTrue(record, record.contains("<etdms:title>Groupes finis</etdms:title>"));
        // ETD-MS keeps only the day of the 2026-12-01T10:00:00Z timestamp.
        assertTrue(record, record.contains("<etdms:date>2026-12-01</etdms:date>"));
    }

    @Test
    public void documentWithoutTitleCannotBeDisseminated() throws Exception
    {
        item.remove("selnetia:title");
        try {
            record("oai_dc");
            fail("a document without title was disseminated");
        }
        catch (CannotDisseminateFormatException e) {
        }
    }

    /** A crosswalk of a dc mapping file holding the given mapping-attr elements. */
    private WebdavCrosswalk crosswalk(String mappings) throws Exception
    {
        File file = folder.newFile("mapping.xml");
        FileWriter writer = new FileWriter(file);
        writer.write("<mapping metadata-prefix=\"oai_dc\" schema=\"s\" metadata-namespace=\"n\" root-tag=\"dc\">"
                + "<namespace prefix=\"dc\" uri=\"d\"/>" + mappings + "</mapping>");
        writer.close();
        // The second argument equals the schema attribute written into the file.
        return new WebdavCrosswalk(file.getPath(), "s");
    }

    @Test
    public void documentWithoutMappedValueGivesEmptyRecord() throws Exception
    {
        String record = crosswalk("<mapping-attr source=\"selnetia:rights\" dest=\"dc:rights\"/>").createMetadata(item);
        // The item has no selnetia:rights, so nothing is mapped and the root element is written as
        // an empty element.
        assertTrue(record, record.matches("<oai_dc:dc [^>]*/>"));
    }

    @Test
    public void recordThatCannotBeBuiltIsNotDisseminated() throws Exception
    {
        try {
            // dc:main title contains a space, which no XML element name may hold, so the record
            // cannot be built.
            String record = crosswalk("<mapping-attr source=\"selnetia:title\" dest=\"dc:main title\"/>").createMetadata(item);
            fail("disseminated " + record);
        }
        catch (CannotDisseminateFormatException e) {
        }
    }

    @Test
    public void dublinCoreCrosswalkEscapesMarkup() throws Exception
    {
        // This crosswalk reads the plain title key, not selnetia:title, and must escape &, < and
        // >.
        item.put("title", "Groupes & anneaux <2>");
        String record = new Webdav2oai_dc(new Properties()).createMetadata(item);
        assertTrue(record, record.contains("<dc:title>Groupes &amp; anneaux &lt;2&gt;</dc:title>"));
    }
}
