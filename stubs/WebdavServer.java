/*
 * Stand-in for the Selnetia WebDAV document server, which can't be had here: a small WebDAV
 * server on the JDK's HTTP server that answers the PROPFIND requests of the OAI catalog and of
 * the Slide WebDAV client, and nothing more.
 *
 * Usage: java stubs/WebdavServer.java PORT FOLDER [LOGIN PASSWORD]
 *
 * The files below FOLDER are served under /slide/files/. The own properties of a file come from
 * a sidecar NAME.properties beside it; each entry becomes a property in the namespace SELNETIA:,
 * its value URL-encoded in UTF-8. Every PROPFIND is answered as allprop. Given LOGIN and
 * PASSWORD, a request without those Basic credentials gets 401.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebdavServer
{
    private static final String ROOT = "/slide/files";
    private static final String SIDECAR = ".properties";

    private final File folder;
    private final String authorization;

    public WebdavServer(File folder, String authorization)
    {
        this.folder = folder;
        this.authorization = authorization;
    }

    public static void main(String[] args)
            throws IOException
    {
        String authorization = null;
        if (args.length > 3) {
            authorization = "Basic " + Base64.getEncoder().encodeToString(
                    (args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        }
        WebdavServer webdav = new WebdavServer(new File(args[1]), authorization);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", webdav::handle);
        server.start();
        System.out.println("WebDAV stand-in on http://localhost:" + args[0] + ROOT + "/ serving " + args[1]);
    }

    private void handle(HttpExchange exchange)
            throws IOException
    {
        try {
            exchange.getRequestBody().readAllBytes();
            if (authorization != null
                    && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"slide\"");
                send(exchange, 401, null);
                return;
            }
            // Only PROPFIND is served; a WebDAV server following RFC 4918 also answers GET, PUT,
            // DELETE and other methods, which all get 405 here.
            if (!"PROPFIND".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "PROPFIND");
                send(exchange, 405, null);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            File file = toFile(path);
            if (file == null || !file.exists() || (file.isFile() && file.getName().endsWith(SIDECAR))) {
                send(exchange, 404, null);
                return;
            }
            String depth = exchange.getRequestHeaders().getFirst("Depth");
            int levels = "0".equals(depth) ? 0 : "1".equals(depth) ? 1 : Integer.MAX_VALUE;
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.append("<D:multistatus xmlns:D=\"DAV:\">\n");
            appendResponses(xml, file, levels);
            xml.append("</D:multistatus>\n");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            send(exchange, 207, xml.toString());
        }
        finally {
            exchange.close();
        }
    }

    /** The file below the folder that a request path names, or null outside /slide/files. */
    private File toFile(String path)
    {
        if (path.equals(ROOT) || path.equals(ROOT + "/")) {
            return folder;
        }
        if (!path.startsWith(ROOT + "/") || Arrays.asList(path.split("/")).contains("..")) {
            return null;
        }
        return new File(folder, path.substring(ROOT.length() + 1));
    }

    private String hrefOf(File file)
    {
        String relative = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        String path = ROOT + "/" + relative;
        if (file.isDirectory() && !path.endsWith("/")) {
            path += "/";
        }
        try {
            return new URI(null, null, path, null).toASCIIString();
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private void appendResponses(StringBuilder xml, File file, int levels)
            throws IOException
    {
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        xml.append("<D:response><D:href>").append(hrefOf(file)).append("</D:href><D:propstat><D:prop>\n");
        xml.append("<D:displayname>").append(escape(file.getName())).append("</D:displayname>\n");
        if (file.isDirectory()) {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>\n");
        }
        else {
            xml.append("<D:resourcetype/>\n");
            xml.append("<D:getcontentlength>").append(file.length()).append("</D:getcontentlength>\n");
        }
        Date modified = new Date(attributes.lastModifiedTime().toMillis());
        xml.append("<D:getlastmodified>").append(format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", modified))
                .append("</D:getlastmodified>\n");
        xml.append("<D:creationdate>")
                .append(format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(attributes.creationTime().toMillis())))
                .append("</D:creationdate>\n");
        xml.append("<D:modificationdate>").append(format("yyyy-MM-dd'T'HH:mm:ss'Z'", modified))
                .append("</D:modificationdate>\n");
        File sidecar = new File(file.getPath() + SIDECAR);
        // Dead properties come only from a file's sidecar, and folders get none, whereas a WebDAV
        // server keeps properties set by PROPPATCH on files and collections alike.
        if (file.isFile() && sidecar.isFile()) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(sidecar), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
                xml.append("<").append(name).append(" xmlns=\"SELNETIA:\">")
                        .append(URLEncoder.encode(properties.getProperty(name), StandardCharsets.UTF_8))
                        .append("</").append(name).append(">\n");
            }
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
        if (file.isDirectory() && levels > 0) {
            List<File> children = new ArrayList<File>(Arrays.asList(file.listFiles()));
            children.sort(null);
            for (File child : children) {
                if (child.isDirectory() || !child.getName().endsWith(SIDECAR)) {
                    appendResponses(xml, child, levels == Integer.MAX_VALUE ? levels : levels - 1);
                }
            }
        }
    }

    private static String format(String pattern, Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String body)
            throws IOException
    {
        byte[] bytes = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
