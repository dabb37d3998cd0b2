/*
 * Runs the catalog that AbstractCatalog.factory builds from oaicat.properties against a WebDAV
 * server process, started from stubs/WebdavServer.java over a temporary folder of six documents.
 * startServer writes the documents and their .properties sidecars, launches one shared server and
 * keeps its URL. Each test then builds its own catalog with a chosen page size, and stopServers
 * kills every launched process, the password-protected one included. The helpers id, ids and page
 * turn document names into expected OAI identifiers and collect the identifiers of a response
 * page, so each test compares whole ordered lists.
 */
package org.selnetia.oai.server.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ORG.oclc.oai.server.catalog.AbstractCatalog;
import ORG.oclc.oai.server.verb.BadResumptionTokenException;
import ORG.oclc.oai.server.verb.CannotDisseminateFormatException;
import ORG.oclc.oai.server.verb.IdDoesNotExistException;
import ORG.oclc.oai.server.verb.NoRecordsMatchException;

/**
 * The catalog jobs, through AbstractCatalog.factory on oaicat.properties, reading the
 * WebDAV stand-in of stubs/ started as README starts it.
 */
public class WebdavOAICatalogTest
{
    /**
     * Class-level rule: the folder exists before startServer runs and is deleted only after the
     * whole class, so every test reads the same documents.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every server process launched, so that stopServers can destroy it;
     * readsServerWithItsCredentialsOnly adds a second one.
     */
    private static List servers = new ArrayList();
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Of the six documents, the tests expect only algebre, croquis and reseaux to be exposed:
        // brouillon is a draft, dossier has the collection type and perime's publication window
        // ended in 2001. The modification times become datestamps that decide the from/until
        // results, and croquis has no title or keywords.
        String published = "selnetia-type=document\ndocument-state=published\n";
        document("algebre.txt", "2026-01-01T10:00:00Z", published + "title=Algebre\n"
                + "keywords=algebre,mathematiques\npublication-date-begin=2020-01-01\npublication-date-end=2099-12-31");
        document("brouillon.txt", "2026-01-15T10:00:00Z", "selnetia-type=document\ndocument-state=draft\ntitle=Brouillon");
        document("croquis.txt", "2026-03-01T10:00:00Z", published);
        document("dossier.txt", "2026-01-15T10:00:00Z", "selnetia-type=collection\ndocument-state=published\ntitle=Dossier");
        document("perime.txt", "2026-01-15T10:00:00Z", published + "title=Perime\n"
                + "publication-date-begin=2000-01-01\npublication-date-end=2001-12-31");
        document("reseaux.txt", "2026-02-01T10:00:00Z", published + "title=Reseaux\nkeywords=informatique");
        // No credentials, so this server answers without authentication.
        url = startServer(new String[0]);
    }

    @AfterClass
    public static void stopServers()
    {
        // The servers run in their own processes and keep listening until destroyed, so without
        // this loop they would outlive the tests and keep their ports.
        for (Iterator it = servers.iterator(); it.hasNext();) {
            ((Process) it.next()).destroy();
        }
    }

    /** Writes an empty file, modified at the given UTC time, and its properties sidecar. */
    private static void document(String name, String modified, String properties) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // The sidecar is written in UTF-8, the charset the server reads it with, one properties
        // entry per line such as title=Algebre.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file.getPath() + ".properties"), "UTF-8");
        writer.write(properties);
        writer.close();
        new FileOutputStream(file).close();
        // The document stays empty, and its time is set only after it is closed, because writing
        // to it would move the time back to now.
        file.setLastModified(utc().parse(modified).getTime());
    }

    private static SimpleDateFormat utc()
    {
        // UTC, so that 2026-01-01T10:00:00Z is the same instant on any machine and matches the Z
        // timestamps the catalog is queried with.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Starts stubs/WebdavServer.java on a free port over the folder; returns its files URL. */
    private static String startServer(String[] credentials) throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed at once so that the child
        // process can bind it.
        ServerSocket socket = new ServerSocket(0);
        String port = Integer.toString(socket.getLocalPort());
        socket.close();
        // Runs the single source file with the JDK running the tests; the relative path assumes
        // the working directory is the project root.
        List command = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + "/bin/java", "stubs/WebdavServer.java", port, folder.getRoot().getPath()}));
        command.addAll(Arrays.asList(credentials));
        // stderr is merged into stdout, so the single read below gets either the ready line or the
        // first error line from one stream.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        servers.add(server);
        // the stand-in prints one line once it listens
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return "http://localhost:" + port + "/slide/files/";
    }

    private static Properties settings(String webdavUrl, String maxListSize) throws Exception
    {
        Properties properties = new Properties();
        // The shipped properties are reloaded on each call, so an override made by one test never
        // reaches another; maxListSize stays text because Properties holds strings.
        properties.load(WebdavOAICatalogTest.class.getClassLoader().getResourceAsStream("oaicat.properties"));
        properties.setProperty("WebdavOAICatalog.url", webdavUrl);
        properties.setProperty("WebdavOAICatalog.maxListSize", maxListSize);
        return properties;
    }

    private static AbstractCatalog catalog(String webdavUrl, String maxListSize) throws Throwable
    {
        return AbstractCatalog.factory(settings(webdavUrl, maxListSize));
    }

    private static String id(String name)
    {
        return "oai:selnetia.org:" + url + name;
    }

    private static List ids(String[] names)
    {
        List ids = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            ids.add(id(names[i]));
        }
        return ids;
    }

    /** Adds the identifiers of a list page to found; returns its resumption token, or null. */
    private static String page(Map page, List found)
    {
        // listIdentifiers pages carry an identifiers iterator, and listRecords pages carry a
        // records iterator of XML strings, so a missing identifiers entry marks a records page.
        Iterator it = (Iterator) page.get("identifiers");
        if (it == null) {
            // The first identifier element of each record is its header identifier; find is
            // asserted, so a record without one fails the test instead of being skipped.
            Matcher matcher = Pattern.compile("<identifier>([^<]*)</identifier>").matcher("");
            for (it = (Iterator) page.get("records"); it.hasNext();) {
                matcher.reset((String) it.next());
                assertTrue(matcher.find());
                found.add(matcher.group(1));
            }
        }
        else {
            while (it.hasNext()) {
                found.add(it.next());
            }
        }
        // A page without a resumptionMap is the last one, which is what ends the token loops in
        // the tests.
        Map resumption = (Map) page.get("resumptionMap");
        return (resumption == null) ? null : (String) resumption.get("resumptionToken");
    }

    @Test
    public void listsExposableDocumentsOfTheSet() throws Throwable
    {
        // With 50 per page, all three exposed documents fit on one page, so no resumption token is
        // expected.
        AbstractCatalog catalog = catalog(url, "50");
        List found = new ArrayList();
        assertEquals(null, page(catalog.listIdentifiers(null, null, null, "oai_dc"), found));
        // The expected order follows the document names, the order in which the server lists a
        // folder's children.
        assertEquals(ids(new String[] {"algebre.txt", "croquis.txt", "reseaux.txt"}), found);

        found.clear();
        // Only algebre has keywords that put it in the math set.
        page(catalog.listRecords(null, null, "math", "oai_dc"), found);
        assertEquals(ids(new String[] {"algebre.txt"}), found);
    }

    @Test
    public void fromAndUntilAreInclusive() throws Throwable
    {
        List found = new ArrayList();
        // algebre's datestamp equals from and reseaux's equals until, so both bounds are kept;
        // croquis, modified on 2026-03-01, falls after until.
        page(catalog(url, "50").listIdentifiers("2026-01-01T10:00:00Z", "2026-02-01T10:00:00Z", null, "oai_dc"), found);
        assertEquals(ids(new String[] {"algebre.txt", "reseaux.txt"}), found);
    }

    @Test
    public void emptySelectionMatchesNoRecords() throws Throwable
    {
        AbstractCatalog catalog = catalog(url, "50");
        try {
            // No document belongs to physique, so both verbs must raise NoRecordsMatchException
            // rather than return an empty page.
            catalog.listIdentifiers(null, null, "physique", "oai_dc");
            fail("ListIdentifiers of an empty set");
        }
        catch (NoRecordsMatchException e) {
        }
        try {
            catalog.listRecords(null, null, "physique", "oai_dc");
            fail("ListRecords of an empty set");
        }
        catch (NoRecordsMatchException e) {
        }
    }

    @Test
    public void resumptionTokensGiveEachDocumentOnce() throws Throwable
    {
        // A page size of 1 gives one page per document, so two resumption tokens are needed to
        // reach the third document.
        AbstractCatalog catalog = catalog(url, "1");
        List found = new ArrayList();
        String first = page(catalog.listIdentifiers(null, null, null, "oai_dc"), found);
        String token = first;
        while (token != null) {
            token = page(catalog.listIdentifiers(token), found);
        }
        assertEquals(ids(new String[] {"algebre.txt", "croquis.txt", "reseaux.txt"}), found);

        // The first token, already used once, and a token the catalog never issued must both be
        // refused.
        String[] badTokens = new String[] {first, "1000:0:oai_dc"};
        for (int i = 0; i < badTokens.length; i++) {
            try {
                catalog.listIdentifiers(badTokens[i]);
                fail("accepted token " + badTokens[i]);
            }
            catch (BadResumptionTokenException e) {
            }
        }
    }

    @Test
    public void resumedListRecordsSkipsWhatItCannotDisseminate() throws Throwable
    {
        AbstractCatalog catalog = catalog(url, "1");
        List found = new ArrayList();
        // croquis has no title and cannot be disseminated in oai_dc, so it must be skipped while
        // the resumed pages still reach reseaux.
        String token = page(catalog.listRecords(null, null, null, "oai_dc"), found);
        while (token != null) {
            token = page(catalog.listRecords(token), found);
        }
        assertEquals(ids(new String[] {"algebre.txt", "reseaux.txt"}), found);
    }

    @Test
    public void getsRecordOfExposedDocumentOnly() throws Throwable
    {
        AbstractCatalog catalog = catalog(url, "50");
        // algebre's title from its sidecar must appear in the Dublin Core record.
        String record = catalog.getRecord(id("algebre.txt"), "oai_dc");
        assertTrue(record, record.contains("<dc:title>Algebre</dc:title>"));
        try {
            catalog.getRecord(id("absent.txt"), "oai_dc");
            fail("record of a missing document");
        }
        catch (IdDoesNotExistException e) {
        }
        try {
            // marc21 is not among the formats that getSchemaLocations reports below, so even an
            // existing document gives CannotDisseminateFormatException.
            catalog.getRecord(id("algebre.txt"), "marc21");
            fail("record in an unknown format");
        }
        catch (CannotDisseminateFormatException e) {
        }
    }

    @Test
    public void listsSetsAndFormats() throws Throwable
    {
        AbstractCatalog catalog = catalog(url, "50");
        Iterator sets = (Iterator) catalog.listSets().get("sets");
        // Sets come in the order of the set file: math, then info.
        assertTrue(((String) sets.next()).startsWith("<set><setSpec>math</setSpec>"));
        assertTrue(((String) sets.next()).startsWith("<set><setSpec>info</setSpec>"));
        // Each entry pairs a metadata namespace with its schema URL, one entry per configured
        // format.
        assertEquals(Arrays.asList(new String[] {
            "http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd",
            "http://www.ndltd.org/standards/metadata/etdms/1.0/ http://www.ndltd.org/standards/metadata/etdms/1.0/etdms.xsd"}),
            catalog.getSchemaLocations(id("algebre.txt")));
    }

    @Test
    public void readsServerWithItsCredentialsOnly() throws Throwable
    {
        // This second server requires the Basic credentials oai and secret on every request.
        String protectedUrl = startServer(new String[] {"oai", "secret"});
        Properties properties = settings(protectedUrl, "50");
        properties.setProperty("WebdavOAICatalog.login", "oai");
        properties.setProperty("WebdavOAICatalog.password", "secret");
        List found = new ArrayList();
        page(AbstractCatalog.factory(properties).listIdentifiers(null, null, null, "oai_dc"), found);
        assertEquals(3, found.size());

        // The wrong password must already fail inside AbstractCatalog.factory, which shows that
        // the catalog reads the server while it is being built.
        properties.setProperty("WebdavOAICatalog.password", "other");
        try {
            AbstractCatalog.factory(properties);
            fail("read with the wrong password");
        }
        catch (HttpException e) {
        }
    }
}
