/*
 * Stand-in for the addon site's patcher server, which cannot be had here. It is not the real
 * server: it serves, from a data folder, only what the updater asks for.
 *
 *   java stubs/PatcherServer.java <port> <data folder>
 *
 * The data folder holds one folder per addon UID, with addon.properties (name, author, version,
 * file) and the addon's folders, which are served zipped; and favs/<user>.txt, the UIDs of that
 * user's favorites, one a line.
 *   /patcher/info-<uid>.xml          patcher data; UISize and UIMD5 are those of the served ZIP
 *   /files/<uid>/<file>              the addon's ZIP
 *   /patcher/favs/<user>/<pass>.xml  the user's favorites (the password is not checked)
 * Anything else is answered with 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PatcherServer {
    private static final Pattern INFO = Pattern.compile("/patcher/info-(\\d+)\\.xml");
    private static final Pattern FILE = Pattern.compile("/files/(\\d+)/[^/]+\\.zip");
    private static final Pattern FAVS = Pattern.compile("/patcher/favs/([^/]+)/[^/]+\\.xml");
    /** Fixed entry time, so that the same folders always give the same ZIP and MD5 */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2010, 1, 1, 12, 0);

    private static File data;

    public static void main(String[] args) throws IOException {
        data = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", PatcherServer::handle);
        server.start();
        System.out.println("Patcher stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Matcher m;
            if ((m = INFO.matcher(path)).matches() && addon(m.group(1)) != null) {
                Properties p = addon(m.group(1));
                byte[] zip = zip(m.group(1));
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + m.group(1) + "/" + p.getProperty("file");
                String xml = "<?xml version=\"1.0\"?>\n<UIPatcher>\n"
                        + "<UIName>" + p.getProperty("name") + "</UIName>\n"
                        + "<UIFile>" + p.getProperty("file") + "</UIFile>\n"
                        + "<UIAuthorName>" + p.getProperty("author") + "</UIAuthorName>\n"
                        + "<UIVersion>" + p.getProperty("version") + "</UIVersion>\n"
                        + "<UISize>" + zip.length + "</UISize>\n"
                        + "<UIFileURL>" + url + "</UIFileURL>\n"
                        + "<UIMD5>" + md5(zip) + "</UIMD5>\n"
                        + "</UIPatcher>\n";
                send(ex, 200, "text/xml", xml.getBytes("UTF-8"));
            } else if ((m = FILE.matcher(path)).matches() && addon(m.group(1)) != null
                    && path.endsWith("/" + addon(m.group(1)).getProperty("file"))) {
                send(ex, 200, "application/zip", zip(m.group(1)));
            } else if ((m = FAVS.matcher(path)).matches() && new File(data, "favs/" + m.group(1) + ".txt").isFile()) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Favorites>\n");
                for (String uid : Files.readAllLines(new File(data, "favs/" + m.group(1) + ".txt").toPath())) {
                    Properties p = addon(uid.trim());
                    if (p == null) continue;
                    xml.append("<Favorite><UID>").append(uid.trim()).append("</UID><UIName>").append(p.getProperty("name"))
                            .append("</UIName><UIAuthorName>").append(p.getProperty("author")).append("</UIAuthorName><UIVersion>")
                            .append(p.getProperty("version")).append("</UIVersion></Favorite>\n");
                }
                send(ex, 200, "text/xml", xml.append("</Favorites>\n").toString().getBytes("UTF-8"));
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path + "\n").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", (e + "\n").getBytes("UTF-8"));
        }
    }

    private static Properties addon(String uid) throws IOException {
        File f = new File(data, uid + "/addon.properties");
        if (uid.isEmpty() || !f.isFile()) return null;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    /** Zips the addon's folders, stored uncompressed in name order, so the bytes never vary. */
    private static byte[] zip(String uid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setMethod(ZipOutputStream.STORED);
            File[] folders = new File(data, uid).listFiles(File::isDirectory);
            Arrays.sort(folders);
            for (File folder : folders) {
                add(zip, folder, folder.getName() + "/");
            }
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File f, String name) throws IOException {
        byte[] content = f.isDirectory() ? new byte[0] : Files.readAllBytes(f.toPath());
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(ENTRY_TIME);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                add(zip, child, name + child.getName() + (child.isDirectory() ? "/" : ""));
            }
        }
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
