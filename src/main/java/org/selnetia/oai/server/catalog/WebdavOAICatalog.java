/*
 * Serves OAI-PMH requests from documents held on a WebDAV server, reached through one
 * WebdavResource built from the url, login and password properties during construction. List
 * requests run an infinite-depth PROPFIND over the whole configured path and turn each response
 * into a HashMap via propsToHashMap. They keep only published documents that pass the set and date
 * filters, and hand them to the record factory for headers or records, while single-record
 * requests run a PROPFIND on one path taken from the identifier. Pages hold at most maxListSize
 * entries: the full result array is cached in resumptionResults under a time-based id, each later
 * page removes it and stores it again under a new id, and purge drops ids older than the time to
 * live. Sets come from an optional setSpecs.xml under baseDir, loaded once by initSets.
 */
package org.selnetia.oai.server.catalog;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.selnetia.oai.server.catalog.set.SetManager;
import org.selnetia.oai.util.DateChecker;
import ORG.oclc.oai.server.catalog.AbstractCatalog;
import ORG.oclc.oai.server.verb.BadResumptionTokenException;
import ORG.oclc.oai.server.verb.CannotDisseminateFormatException;
import ORG.oclc.oai.server.verb.IdDoesNotExistException;
import ORG.oclc.oai.server.verb.NoMetadataFormatsException;
import ORG.oclc.oai.server.verb.NoRecordsMatchException;
import ORG.oclc.oai.server.verb.NoSetHierarchyException;
import ORG.oclc.oai.server.verb.OAIInternalServerError;
import org.w3c.dom.Element;

/**
 *  Webdav OAI plugin 
 * 
 */
public class WebdavOAICatalog extends AbstractCatalog
{
    /**
     * Used as a containment test in propsToHashMap: a property is kept if its namespace URI occurs
     * inside this string, so the SELNETIA namespace passes.
     */
    private static String URI_FILTER = "SELNETIA:";
    /**
     * Space-separated DAV tag names; a tag name found anywhere in this string keeps the property
     * even outside the SELNETIA namespace, which is how the two DAV dates reach the map.
     */
    private static String TAGNAME_FILTER = "D:modificationdate D:creationdate";

    static Logger logger = Logger.getLogger(WebdavOAICatalog.class);

    /**
     * Root URL of the collection; used as the connection URL, as the PROPFIND target for list
     * requests, and as the base when building each item's webdavurl.
     */
    private String webdavpath;
    private String login;
    private String password;
        private String baseDir;
    /**
     * Static, so each constructor call sets the page size for every instance of this class.
     */
    private static int maxListSize;
    /**
     * Maps resumption ids (decimal millisecond strings from getResumptionId) to the full result
     * array of a list request; purge parses these keys as numbers, so only such ids may be stored.
     */
    private HashMap resumptionResults = new HashMap();
    /**
     * Replaced by initSets during construction, so this single-entry default is not seen once the
     * constructor has finished.
     */
    private String [] setSpecs = new String [] {""};
    private SetManager setManager = null;
    /**
     * Used only for its session, through which the PROPFIND methods are executed; when it is null,
     * item lookups and list requests return null.
     */
    private WebdavResource webdavResource;
    /**
     * Shared by all instances and changed only inside the synchronized getResumptionId.
     */
    private static long lastResumptionId = 0;


    /**
     * Constructs an WebdavOAICatalog object based on the
     * properties file.
     * 
     * @param properties the OAICatalog properties
     */
    public WebdavOAICatalog (Properties properties)
            throws IOException
    {
       // Order matters: the properties are read and checked before the WebDAV resource is built,
       // and initSets runs last, once baseDir is known. A non-numeric maxListSize makes parseInt
       // throw NumberFormatException.
       logger.info("WebdavOAICatalog constructor");
       String maxListSize = properties.getProperty("WebdavOAICatalog.maxListSize");
       if (maxListSize == null) {
           throw new IllegalArgumentException("WebdavOAICatalog.maxListSize is missing from the properties file");
       }
       this.maxListSize = Integer.parseInt(maxListSize);

       this.webdavpath = properties.getProperty("WebdavOAICatalog.url");

       if (this.webdavpath == null) {
            throw new IllegalArgumentException("WebdavOAICatalog.webdav url is missing from the properties file");
       }
       this.login = properties.getProperty("WebdavOAICatalog.login");
       this.password =properties.getProperty("WebdavOAICatalog.password");
           this.baseDir = properties.getProperty("WebdavOAICatalog.baseDir");

       // The exclusive-or is true when exactly one of the two is set, for example a login given
       // without a password.
       if ((login == null) ^ (password == null)) {
           throw new IllegalArgumentException("WebdavOAICatalog.Both login AND password must be set, or none of them, in the properties file");
       }
       createWebdavResource();
           initSets();
    }

    public Vector getSchemaLocations (String identifier)
            throws OAIInternalServerError,
                    IdDoesNotExistException,
                    NoMetadataFormatsException
    {
        // getNativeItem returns null for a path without /slide/ or /files, a failed PROPFIND, or a
        // document that is not published, so all of these are reported as a missing identifier.
        Object nativeItem = getNativeItem(identifier);
        if (nativeItem == null) {
            throw new IdDoesNotExistException(identifier);
        }
        return getRecordFactory().getSchemaLocations(nativeItem);
    }

    public Map listIdentifiers (String from,
                                String until,
                                String set,
                                String metadataPrefix)
            throws OAIInternalServerError,
                    NoSetHierarchyException,
                    CannotDisseminateFormatException,
                    NoRecordsMatchException
    {

        // Expired cached results are dropped before a new one may be added.
        purge();
        Map listIdentifiersMap = new HashMap();
        ArrayList headers = new ArrayList();
        ArrayList identifiers = new ArrayList();

        // Null means no WebDAV resource, a failed PROPFIND, or no matching document; all of these
        // end as NoRecordsMatchException.
        Object[] nativeItems = getNativeItems(from, until, set, metadataPrefix);
        if (nativeItems == null) {
            throw new NoRecordsMatchException();
        }

        int count = 0;
        // Example: with maxListSize 50 and 120 items, this page holds items 0 to 49 and count ends
        // at 50.
        for (count = 0; (count < maxListSize) && (count < nativeItems.length); ++count) {
            String[] header = getRecordFactory().createHeader(nativeItems[count]);
            headers.add(header[0]);
            identifiers.add(header[1]);
        }

        // Items remain, so the whole array is cached and a token of the form
        // id:count:metadataPrefix is issued, for example <id>:50:oai_dc.
        if (count < nativeItems.length) {

            String resumptionId = getResumptionId();
            resumptionResults.put(resumptionId, nativeItems);

            StringBuffer resumptionTokenSb = new StringBuffer();
            resumptionTokenSb.append(resumptionId);
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(Integer.toString(count));
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(metadataPrefix);

            listIdentifiersMap.put("resumptionMap", getResumptionMap(resumptionTokenSb.toString(),
                    nativeItems.length, 0));
        }
        // The lists are returned as iterators under the keys headers and identifiers, filled from
        // header[0] and header[1] of the record factory in that order.
        listIdentifiersMap.put("headers", headers.iterator());
        listIdentifiersMap.put("identifiers", identifiers.iterator());
        return listIdentifiersMap;
    }

    /**
     * Continues a listing from a token made by listIdentifiers; the middle field is the index of
     * the first item of this page.
     */
    public Map listIdentifiers (String resumptionToken)
            throws BadResumptionTokenException, OAIInternalServerError
    {
        // test for the resumptionToken map
        purge();
        Map listIdentifiersMap = new HashMap();
        ArrayList headers = new ArrayList();
        ArrayList identifiers = new ArrayList();

        StringTokenizer tokenizer = new StringTokenizer(resumptionToken, ":");
        String resumptionId = null;
        int oldCount = 0;
        String metadataPrefix = null;
        try {
            // Fewer than three fields or a non-numeric count both surface as
            // BadResumptionTokenException.
            resumptionId = tokenizer.nextToken();
            oldCount = Integer.parseInt(tokenizer.nextToken());
            metadataPrefix = tokenizer.nextToken();
        }
        catch (NoSuchElementException | NumberFormatException e) {
            throw new BadResumptionTokenException();
        }

        // remove makes each token usable only once; an expired or already used id gives null and a
        // bad-token error.
        Object[] nativeItems = (Object[]) resumptionResults.remove(resumptionId);
        if (nativeItems == null) {
            throw new BadResumptionTokenException();
        }

        int count = 0;
        // Continuing the example, token <id>:50 with 120 items shows items 50 to 99 and issues a
        // token with offset 100; the call after that shows 100 to 119 and issues no token.
        for (count = 0; (count < maxListSize) && ((count + oldCount) < nativeItems.length); ++count) {
            String[] header = getRecordFactory().createHeader(nativeItems[count + oldCount]);
            headers.add(header[0]);
            identifiers.add(header[1]);
        }
        // The array is stored again under a fresh id because the old entry was removed above.
        if ((count + oldCount) < nativeItems.length) {
            resumptionId = getResumptionId();
            resumptionResults.put(resumptionId, nativeItems);
            StringBuffer resumptionTokenSb = new StringBuffer();
            resumptionTokenSb.append(resumptionId);
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(Integer.toString(oldCount + count));
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(metadataPrefix);
            listIdentifiersMap.put("resumptionMap", getResumptionMap(resumptionTokenSb.toString(),
                    nativeItems.length, oldCount));
        }
        listIdentifiersMap.put("headers", headers.iterator());
        listIdentifiersMap.put("identifiers", identifiers.iterator());
        return listIdentifiersMap;
    }

    public String getRecord (String identifier, String metadataPrefix)
            throws OAIInternalServerError,
                    CannotDisseminateFormatException,
                    IdDoesNotExistException
    {
        Object nativeItem = getNativeItem(identifier);
        if (nativeItem == null) {
            throw new IdDoesNotExistException(identifier);
        }
        // Same lookup as getSchemaLocations; the format check is left to constructRecord, whose
        // CannotDisseminateFormatException propagates from here.
        return constructRecord(nativeItem, metadataPrefix);
    }

    /**
     * Return a HashMap object of all properties for a given indentifier
     *
     * @param identifier local file identifier
     * @return the properties as a HashMap, or null on failure or if the
     *         document may not be exposed in the OAI server
     */
    private Object getNativeItem (String identifier)
    {

        logger.debug("WebdavOAICatalog::getNativeItem : " + identifier);

        logger.debug("\n\t identifier : " + identifier);
        String localIdentifier = getRecordFactory().fromOAIIdentifier(identifier);
        logger.debug("\n\t local identifier : " + localIdentifier);
        // Only the part from "/slide/" (or else "/files") onward is used as the PROPFIND path; if
        // neither is present, there is no such item.
        int index = localIdentifier.indexOf("/slide/");

        if (index==-1) {
            index  = localIdentifier.indexOf("/files");
        }
        if (index==-1) {
            return null;
        }

        // Example: a local identifier containing /slide/files/a.pdf yields the path
        // /slide/files/a.pdf; without /slide/ but with /files, the path starts at /files.
        String proppath = localIdentifier.substring(index);

        logger.debug("\n\t proppath : " + proppath);

        if (webdavResource != null) {
            Enumeration properties;

            try {
                PropFindMethod method = new PropFindMethod(proppath);

                // Executed on the shared resource's session; any exception, from the request or
                // from reading its properties, is logged and gives null.
                webdavResource.retrieveSessionInstance().executeMethod(method);
                properties = method.getResponseProperties(proppath);

            }
            catch (Exception ex) {
                logger.error(ex.getMessage());
                return null;
            }
            // Visibility rules are applied just as for list requests, so a document absent from
            // listings is also unknown to GetRecord.
            HashMap hash = propsToHashMap(properties);
            if ((hash == null) || !isValidDocument(hash)) {
                return null;
            }
            return hash;
        }

        return null;
    }

    /**Detect if this document can be exposed in OAI server
     * The document must be a valid document, ie SELNETIA-Type=document,
     * document state = published ( and within its publication dates, if both are set)
     *
     * @param hash
     * @return
     */
    private boolean isValidDocument(HashMap hash)
    {

        // Only resources whose selnetia-type is exactly "document" can be exposed.
        String type = (String) hash.get("selnetia:selnetia-type");
        if ((type == null) || !type.equals("document")) {
            return false;
        }
        //check beginning date
        String begin = (String) hash.get("selnetia:publication-date-begin");
        String end = (String) hash.get("selnetia:publication-date-end");

        // if no no published date, it means it must be always published
        boolean isValidDate = true;
        // Unpublished documents are rejected whatever their dates; the date window is checked only
        // when both begin and end are present, so a single bound is ignored.
        boolean isPublished = "published".equals(hash.get("selnetia:document-state"));

        if (isPublished && (begin!= null) &&(end!=null)){
            isValidDate = DateChecker.checkDate(begin, end);
        }
        if (isValidDate && isPublished ) {
            return true ;
        }
        return false;
    }

    /**
     *  Converts an enumeration of properties to a HashMap
     *
     * @param properties
     * @return
     */
    private HashMap propsToHashMap(Enumeration properties)
    {
        // A response without properties gives null, which callers treat as not exposable.
        if (properties == null ) {
            return null;
        }

        HashMap hash = new HashMap();
        String url = "";
        logger.debug("START propsToHashMap");
        while (properties.hasMoreElements()) {
            BaseProperty prop = (BaseProperty) properties.nextElement();

            // All properties of one response share the same owning URL; the last one read is the
            // one used for webdavurl.
            url = prop.getOwningURL();

            Element el = prop.getElement();
            String tagname = el.getNodeName();
            String prefix = el.getPrefix();
            String uri = el.getNamespaceURI();
            String value = "";

            // A property is kept if its namespace URI occurs within URI_FILTER or its tag name
            // within TAGNAME_FILTER; everything else is skipped.
            if ((URI_FILTER.indexOf(uri) == -1) &&
                    (TAGNAME_FILTER.indexOf(tagname) ==-1)) {
                continue;
            }

            // Only the first child's node value is used; an element with no children keeps the
            // empty string.
            if (el.hasChildNodes()) {
                value = el.getFirstChild().getNodeValue();
            }
            tagname.substring(tagname.indexOf(":") + 1);

            try {
                // Values are percent-decoded as UTF-8, falling back to ISO-8859-1 if that throws,
                // and left as read if both throw.
                value = URLDecoder.decode(value, "UTF-8");
            }
            catch (Exception e) {
                try {
                    value = URLDecoder.decode(value, "iso-8859-1");
                }
                catch (Exception e2) {
                }
            }
            if (prefix == null) {
                // For unprefixed elements the key becomes the lower-cased namespace URI joined to
                // the tag name, e.g. "SELNETIA:" and "selnetia-type" give "selnetia:selnetia-type", the key
                // isValidDocument reads.
                tagname = uri.toLowerCase() + tagname;
            }
            // A repeated key overwrites the earlier value.
            hash.put(tagname, value);
            logger.debug("prefix : "+ prefix + " ns URI :" + uri + " [ key=" + tagname + " value=" + value +" ]");

        } //end while
        logger.debug("END propsToHashMap");
        // we use hash with the key "webdavurl"
        // we have to combine it with the global webdav path ( servlet configuration of webdav servlet)
        String prefixURL = url.substring(0, url.indexOf('/',1)+1);
        // Example: owning URL /slide/files/a.pdf gives prefixURL /slide/, and the part of
        // webdavpath before its first /slide/ (scheme, host and port) is put in front of it to
        // form the full URL.
        url = this.webdavpath.substring(0,this.webdavpath.indexOf(prefixURL)) + url;
        hash.put("webdavurl", url);
        logger.debug("webdavurl : "+ url);

        // date of modification
        // TODO: test if date format respect w3c ex.: 2004-12-18T15:54:46.513Z"
        String datestamp = (String)hash.get("D:modificationdate");
        // The datestamp is the raw D:modificationdate value and is null when the server did not
        // return that property.
        hash.put("datestamp", datestamp);
        logger.debug("datestamp : " + datestamp);

        // local identifier have to be calculated in recordfactory
        hash.put("local-identifier",
            getRecordFactory().getLocalIdentifier(hash));

        // Without a setSpecs.xml, setManager is null and no setSpecs key is stored in the map.
        if ( setManager != null ) {
          ArrayList setspecs = setManager.getSetSpecsFromItem(hash);
          if ( setspecs != null ) {
              hash.put("setSpecs", setspecs);
          }
        }

        return hash;
    } //end of propsToMap

    private ArrayList extractSetSpecs( String keywords) {
        String  tok;
        ArrayList setspecs = null;

        if ( (keywords == null) || (keywords.equals("")) ) {
            return setspecs;
        }

        setspecs = new ArrayList();

        StringTokenizer st = new StringTokenizer(keywords, ",");
        while ( st.hasMoreTokens() ) {
            tok = st.nextToken();

            if ( tok.indexOf("math") != -1 ) {
                setspecs.add("math");
            }
            if ( tok.indexOf("informatique") != -1 ) {
                setspecs.add("info");
            }

        }

        return setspecs;
    }

    /**
     * Same selection and paging as listIdentifiers, but each item is turned into a full record in
     * the requested format.
     */
    public Map listRecords (String from,
                            String until,
                            String set,
                            String metadataPrefix)
            throws OAIInternalServerError,
                    NoSetHierarchyException,
                    CannotDisseminateFormatException,
                    NoRecordsMatchException
    {

        purge();

        Map listRecordsMap = new HashMap();
        ArrayList records = new ArrayList();

        Object[] nativeItems = getNativeItems(from, until, set, metadataPrefix);
        if (nativeItems == null) {
            throw new NoRecordsMatchException();
        }

        int count = 0;
        int realcount = 0;
        // count moves over every item tried while realcount counts only records built; an item
        // that cannot be shown in the format is skipped without filling the page, so a page may
        // try more than maxListSize items.
        while ((realcount < maxListSize) && (count < nativeItems.length)) {
            try {
                String record = constructRecord(nativeItems[count++], metadataPrefix);
                records.add(record);
                ++realcount;
            }
            catch (CannotDisseminateFormatException e) {
            }
        }

        // The token stores count, the index of the next untried item, not the number of records
        // returned.
        if (count < nativeItems.length) {
            String resumptionId = getResumptionId();
            resumptionResults.put(resumptionId, nativeItems);
            StringBuffer resumptionTokenSb = new StringBuffer();
            resumptionTokenSb.append(resumptionId);
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(Integer.toString(count));
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(metadataPrefix);
            listRecordsMap.put("resumptionMap", getResumptionMap(resumptionTokenSb.toString(),
                    nativeItems.length, 0));
        }
        listRecordsMap.put("records", records.iterator());
        return listRecordsMap;
    }

    /**
     * Continues from a token made by listRecords, with the same single use of each token as
     * listIdentifiers.
     */
    public Map listRecords (String resumptionToken)
            throws BadResumptionTokenException, OAIInternalServerError
    {

        Map listRecordsMap = new HashMap();
        ArrayList records = new ArrayList();

        purge();

        StringTokenizer tokenizer = new StringTokenizer(resumptionToken, ":");
        String resumptionId = null;
        int oldCount = 0;
        String metadataPrefix = null;
        try {
            resumptionId = tokenizer.nextToken();
            oldCount = Integer.parseInt(tokenizer.nextToken());
            metadataPrefix = tokenizer.nextToken();
        }
        catch (NoSuchElementException | NumberFormatException e) {
            throw new BadResumptionTokenException();
        }

        Object[] nativeItem = (Object[]) resumptionResults.remove(resumptionId);
        if (nativeItem == null) {
            throw new BadResumptionTokenException();
        }

        int count = 0;
        int realcount = 0;
        // As on the first page, items that cannot be shown in the requested format are skipped:
        // count advances past them while only realcount limits the page size.
        while ((realcount < maxListSize) && ((count + oldCount) < nativeItem.length)) {
            try {
                String record = constructRecord(nativeItem[oldCount + count++], metadataPrefix);
                records.add(record);
                ++realcount;
            }
            catch (CannotDisseminateFormatException e) {
            }
        }
        // Example: with maxListSize 2, token offset 4 and item 5 failing, records come from items
        // 4 and 6, count ends at 3 and the next token offset is 7 if more items follow.
        if ((count + oldCount) < nativeItem.length) {
            resumptionId = getResumptionId();
            resumptionResults.put(resumptionId, nativeItem);
            StringBuffer resumptionTokenSb = new StringBuffer();
            resumptionTokenSb.append(resumptionId);
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(Integer.toString(oldCount + count));
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(metadataPrefix);
            listRecordsMap.put("resumptionMap", getResumptionMap(resumptionTokenSb.toString(),
                    nativeItem.length, oldCount));
        }
        listRecordsMap.put("records", records.iterator());
        return listRecordsMap;
    }

    /**
     * Shared by getRecord and both listRecords forms; the list loops catch its format exception,
     * getRecord lets it propagate.
     */
    private String constructRecord (Object nativeItem, String metadataPrefix)
            throws CannotDisseminateFormatException
    {
        String schemaURL = null;

        // A null prefix skips the format check and passes a null schema URL to the record factory.
        // getSchemaURL throws for a prefix that has no crosswalk, so getSchemaLocation is checked first.
        if (metadataPrefix!=null && (getCrosswalks().getSchemaLocation(metadataPrefix) == null
                || (schemaURL = getCrosswalks().getSchemaURL(metadataPrefix)) == null)) {
            throw new CannotDisseminateFormatException(metadataPrefix);
        }
        return getRecordFactory().create(nativeItem, schemaURL, metadataPrefix);
    }

    /**
     * Sets are paged like identifiers, but the token is only id:count with no metadata prefix, and
     * the cached value is the String[] of set entries.
     */
    public Map listSets ()
            throws NoSetHierarchyException, OAIInternalServerError
    {

        purge();

        Map listSetsMap = new HashMap();
        ArrayList sets = new ArrayList();

        // When no setSpecs.xml was found this array is empty, so an empty iterator is returned
        // with no token.
        String[] dbSets = getSets();

        int count = 0;
        for (count = 0; (count < maxListSize) && (count < dbSets.length); ++count) {
            sets.add(dbSets[count]);
        }

        if (count < dbSets.length) {
            String resumptionId = getResumptionId();
            resumptionResults.put(resumptionId, dbSets);
            StringBuffer resumptionTokenSb = new StringBuffer();
            resumptionTokenSb.append(resumptionId);
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(Integer.toString(count));
            listSetsMap.put("resumptionMap", getResumptionMap(resumptionTokenSb.toString(),
                    dbSets.length, 0));
        }
        listSetsMap.put("sets", sets.iterator());
        return listSetsMap;
    }

    public Map listSets (String resumptionToken)
            throws BadResumptionTokenException, OAIInternalServerError
    {
        Map listSetsMap = new HashMap();
        ArrayList sets = new ArrayList();

        purge();

        // Expects id:count; any further field is ignored, while a missing or non-numeric count is
        // a bad token.
        StringTokenizer tokenizer = new StringTokenizer(resumptionToken, ":");
        String resumptionId = null;
        int oldCount = 0;
        try {
            resumptionId = tokenizer.nextToken();
            oldCount = Integer.parseInt(tokenizer.nextToken());
        }
        catch (NoSuchElementException | NumberFormatException e) {
            throw new BadResumptionTokenException();
        }

        // A token issued for records resolves to an Object[], not to sets.
        Object cached = resumptionResults.remove(resumptionId);
        if (!(cached instanceof String[])) {
            throw new BadResumptionTokenException();
        }
        String[] dbSets = (String[]) cached;

        int count = 0;
        // Same offset arithmetic as the identifier paging: entries oldCount to oldCount plus
        // maxListSize minus one.
        for (count = 0; (count < maxListSize) && ((count + oldCount) < dbSets.length); ++count) {
            sets.add(dbSets[count + oldCount]);
        }
        if ((count + oldCount) < dbSets.length) {
            resumptionId = getResumptionId();
            resumptionResults.put(resumptionId, dbSets);
            StringBuffer resumptionTokenSb = new StringBuffer();
            resumptionTokenSb.append(resumptionId);
            resumptionTokenSb.append(":");
            resumptionTokenSb.append(Integer.toString(oldCount + count));
            listSetsMap.put("resumptionMap", getResumptionMap(resumptionTokenSb.toString(),
                    dbSets.length, oldCount));
        }
        listSetsMap.put("sets", sets.iterator());
        return listSetsMap;
    }

    /**
     * Runs once from the constructor after baseDir is read; the empty array means listSets returns
     * nothing unless baseDir/WEB-INF/setSpecs.xml exists.
     */
    private void initSets() {


        setSpecs = new String[0];
        File setFile = new File(baseDir+"/WEB-INF/setSpecs.xml");
        if ( setFile.exists() ) {
          // The same SetManager later assigns sets to each item in propsToHashMap.
          setManager = new SetManager(setFile);
          setSpecs = setManager.loadSetsFromFile(setFile);

        }
    }

    /**
     * Return all OAI sets defined in the file.
     *
     * @return set array of sets
     *         set name of the file
     */
    private String[] getSets ()
    {
        return setSpecs;
    }

    public void close ()
    {
        try {
            // Closes the shared resource; an I/O error is only logged, so callers are not told
            // that closing failed.
            webdavResource.close();
        }
        catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * This resumption-token has no value since the ListRecords
     * results are returned all at once in response to the first
     * ListRecords request. However, resumption-tokens are used to
     * keep track of how far we are in the process of progressively
     * stepping through the list of records as they are returned.
     *
     * @return resumption-token's id
     */
    private static synchronized String getResumptionId ()
    {
        // Uses the current time in milliseconds, or one more than the last id if that is not
        // later, so that no two calls return the same id.
        Date now = new Date();
        // Example: if the clock reads 1000 ms and the last id was already 1000, the id becomes
        // 1001; ids stay close to wall-clock time, which purge relies on to compute expiry.
        lastResumptionId = Math.max(lastResumptionId + 1, now.getTime());
        return Long.toString(lastResumptionId);
    }

    // Flush relevant cache values based on the insertion date
    private void purge ()
    {
        // Keys are read as millisecond times: an entry expires once now is after key plus
        // getMillisecondsToLive. Expired keys are collected first and removed afterwards, since
        // removing from a HashMap while iterating its key set throws
        // ConcurrentModificationException.
        ArrayList old = new ArrayList();
        Date now = new Date();
        Iterator keySet = resumptionResults.keySet().iterator();
        while (keySet.hasNext()) {
            String key = (String) keySet.next();
            Date then = new Date(Long.parseLong(key) +
                    getMillisecondsToLive());
            if (now.after(then)) old.add(key);
        }
        Iterator iterator = old.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            resumptionResults.remove(key);
        }
    }

    /**
     * Return native Items based on dates,metadataFormat and set
     * We get maximum props ( this method is used by listRecords and listIdentifiers)
     *
     * @param from
     * @param until
     * @param set
     * @param metadataFormat
     * @return
     */
    private Object[] getNativeItems (String from, String until, String set, String metadataFormat)
    {
        Object[] result = null;
        if (webdavResource != null) {
            Enumeration responses = null;

            try {
                // Depth Integer.MAX_VALUE asks for the whole tree under webdavpath in one request;
                // every response goes through the same conversion and filters.
                PropFindMethod method = new PropFindMethod(webdavpath, Integer.MAX_VALUE);

                webdavResource.retrieveSessionInstance().executeMethod(method);
                responses = method.getResponses();
                logger.info("WebdavOAICatalog::getNativeItems getResponses ok");

            }
            catch (Exception e) {
                logger.error("WebdavOAICatalog::getNativeItems : getResponses error:\npath: "
                        + webdavpath + "\n" + e.getMessage());
                return null;
            }

            try {
                Vector vresult = new Vector();
                int i = 0;

                while (responses.hasMoreElements()) {
                    Object resp_element = responses.nextElement();
                    logger.debug("class resp_element " + i + " : " + resp_element.getClass());
                    XMLResponseMethodBase.Response resp = (XMLResponseMethodBase.Response) resp_element;
                    // convert to hashmap

                    HashMap hash = propsToHashMap(resp.getProperties());

                    // Invalid or property-less responses are dropped.
                    boolean addResult = (hash != null) && isValidDocument(hash);

                    // Filter the results if necessary
                    if (set != null)
                        addResult = addResult && isSetSpecDocument(hash, set);

                    // Both date bounds are inclusive string comparisons on the datestamp, so they
                    // only order correctly if both use the same date format.
                    if (from != null)
                        addResult = addResult && isFromDocument(hash, from);

                    if (until != null)
                        addResult = addResult && isUntilDocument(hash, until);

                    if (addResult) {
                        vresult.add(hash); //add only if good document
                        // i counts kept documents only, for the log message below.
                        ++i;
                    }
                }
                // An empty match gives null, as a failure does, so callers throw
                // NoRecordsMatchException for it.
                result = vresult.isEmpty() ? null : vresult.toArray();
                logger.info("WebdavOAICatalog::getNativeItems :" + i + " documents");
            }
            catch (Exception ex) {
                // An exception during conversion or filtering is logged and result stays null, so
                // documents already matched are discarded as well.
                logger.error(ex.toString());
            }
        }
        else {
            return null;
        }
        return result;
    }

    private boolean isFromDocument (Object item, String from)
    {
        // Inclusive lower bound compared as strings: a datestamp equal to from passes, and an item
        // without a datestamp is excluded.
        String datestamp = getRecordFactory().getDatestamp(item);
        if (datestamp != null && from.compareTo(datestamp) <= 0) return true;
        return false;
    }

    private boolean isUntilDocument (Object item, String until)
    {
        // Inclusive upper bound: a datestamp equal to until passes, and a missing one fails.
        String datestamp = getRecordFactory().getDatestamp(item);
        if (datestamp != null && until.compareTo(datestamp) >= 0) return true;
        return false;
    }

    private boolean isSetSpecDocument (Object item, String setSpec)
    {
        // An empty or absent set matches every item; otherwise each set of the item is compared
        // ignoring case.
        if (setSpec == null || setSpec.equals(""))
            return true;
        logger.debug("isSetSpecDocument setSpec wanted : " + setSpec);
        Iterator it = getRecordFactory().getSetSpecs(item);
        // Items for which the record factory gives no set iterator match no requested set.
        if (it == null) return false;
        while (it.hasNext()) {
            String itemSetSpec = (String) it.next();
            logger.debug("\t\t setSpec found : " + itemSetSpec);
            if (itemSetSpec.equalsIgnoreCase(setSpec)) return true;
        }
        return false;
    }

    private void createWebdavResource ()
            throws HttpException, IOException
    {
        logger.debug("WebdavOAICatalog:createWebdavResource : path: " + webdavpath + " login: " +
            login );
        HttpURL httpUrl = null;
        // Credentials go into the URL's user info only when both are present; the constructor has
        // already rejected having just one.
        if (login != null && password != null) {
            httpUrl = new HttpURL(webdavpath);
            httpUrl.setUserinfo(login, password);
        }
        else {
            httpUrl = new HttpURL(webdavpath);
        }
        // An HttpException or IOException raised while building the URL or the resource propagates
        // out of the constructor.
        webdavResource = new WebdavResource(httpUrl);
        logger.debug("WebdavOAICatalog:createWebdavResource : new webdavresource created.");

    }

}
