package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN, not the real server: the DLC endpoint "dlc/files" of the Highway stand-in, serving
 * packages from a folder (one sub-folder per package ID, holding the package's files).
 *
 * A request names the package and what the client has ("package": "id", "files" as
 * "dralatec/dlc/&lt;id&gt;/..." paths, "lastUpdate"). The answer lists in "download" the files the
 * client lacks or has older than its lastUpdate ("downloadUrl", served by the stand-in itself,
 * and "localUrl"), in "delete" the client's files the package no longer holds, and the package's
 * "lastUpdate" (its newest modification time). An unknown package gets 404.
 */
public class DlcEndpoints implements HighwayStandIn.Endpoint {

    private static final String DOWNLOAD_PATH = "dlc/download/";

    private final HighwayStandIn mStandIn;
    private final File mPackagesDir;

    private DlcEndpoints(HighwayStandIn standIn, File packagesDir) {
        mStandIn = standIn;
        mPackagesDir = packagesDir;
    }

    /**
     * Adds "dlc/files" to the stand-in, serving the packages in packagesDir.
     */
    public static DlcEndpoints addTo(HighwayStandIn standIn, File packagesDir) {
        DlcEndpoints endpoints = new DlcEndpoints(standIn, packagesDir);
        standIn.addEndpoint("dlc/files", endpoints);
        return endpoints;
    }

    @Override
    public int answer(JSONObject request, JSONObject response) throws Exception {
        JSONObject pkg = request.getJSONObject("package");
        String id = pkg.getString("id");
        File dir = new File(mPackagesDir, id);
        if (!dir.isDirectory()) {
            response.put("error", "no package " + id);
            return 404;
        }

        long clientLastUpdate = pkg.optLong("lastUpdate", -1L);
        Set<String> clientFiles = new HashSet<String>();
        JSONArray files = pkg.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            clientFiles.add(files.getString(i));
        }

        String prefix = "dralatec/dlc/" + id + "/";
        long lastUpdate = dir.lastModified();
        Set<String> held = new HashSet<String>();
        JSONArray download = new JSONArray();
        List<File> packageFiles = new ArrayList<File>();
        listFiles(dir, packageFiles);
        for (File file : packageFiles) {
            String rel = dir.toURI().relativize(file.toURI()).getPath();
            String localUrl = prefix + rel;
            held.add(localUrl);
            lastUpdate = Math.max(lastUpdate, file.lastModified());
            if (!clientFiles.contains(localUrl) || file.lastModified() > clientLastUpdate) {
                String path = DOWNLOAD_PATH + id + "/" + rel;
                mStandIn.addRawEndpoint(path, new FileHandler(file));
                download.put(new JSONObject()
                        .put("downloadUrl", mStandIn.getBaseUrl() + new URI(null, null, path, null).toASCIIString())
                        .put("localUrl", localUrl));
            }
        }

        JSONArray delete = new JSONArray();
        for (String clientFile : clientFiles) {
            if (!held.contains(clientFile)) {
                delete.put(clientFile);
            }
        }

        response.put("download", download);
        response.put("delete", delete);
        response.put("lastUpdate", lastUpdate);
        return 200;
    }

    private static void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * Serves a file's bytes as they are when asked; 404 once it is gone.
     */
    private static class FileHandler implements HttpHandler {
        private final File mFile;

        FileHandler(File file) {
            mFile = file;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] bytes = mFile.isFile() ? Files.readAllBytes(mFile.toPath()) : null;
            exchange.sendResponseHeaders(bytes != null ? 200 : 404, bytes != null ? bytes.length : -1);
            OutputStream out = exchange.getResponseBody();
            if (bytes != null) {
                out.write(bytes);
            }
            out.close();
        }
    }
}
