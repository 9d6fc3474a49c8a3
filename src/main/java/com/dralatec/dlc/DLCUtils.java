package com.dralatec.dlc;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File operations of the DLC, on paths relative to the application's files folder.
 */
public class DLCUtils {
    private static final String TAG = "DRALATEC DLCUtils"; //used for Log messages

    /**
     * Deletes a file or a folder with all it holds.
     * @param relativePath path relative to the files folder
     * @return true once nothing is left there (also when nothing was)
     */
    public static boolean deleteRecursiveFromFS(String relativePath) {
        File file = getFileFS(relativePath);
        deleteRecursive(file);
        // The result checks the path afterwards, not each delete, so a partly failed delete gives
        // false.
        return !file.exists();
    }

    /**
     * Deletes one file.
     * @param relativePath path relative to the files folder (as the server names it)
     * @return true once the file is not there
     */
    public static boolean deleteFileFromFS(String relativePath) {
        File file = getFileFS(relativePath);
        // Only a regular file is deleted. A folder at that path stays, and the method returns
        // false.
        if (file.isFile() && !file.delete()) {
            DralatecUtils.LogError(TAG, "Unable to delete " + relativePath);
        }
        return !file.exists();
    }

    /**
     * Copies a folder's tree over another one, creating the folders it lacks.
     * @param fromRelativePath source folder, relative to the files folder
     * @param toRelativePath target folder, relative to the files folder
     * @param overwrite whether files that exist in the target are replaced
     */
    public static void copyOnFS(String fromRelativePath, String toRelativePath, boolean overwrite) throws IOException {
        // Files are copied one after another, so a failure stops the copy mid-tree and leaves the
        // files copied so far in place.
        copyRecursive(getFileFS(fromRelativePath), getFileFS(toRelativePath), overwrite);
    }

    /**
     * @param relativeDir folder relative to the files folder
     * @param filename name of a file in that folder
     * @return the file's absolute path
     */
    public static String getPathsFS(String relativeDir, String filename) {
        // Only the path is built; the file need not exist.
        return new File(getFileFS(relativeDir), filename).getAbsolutePath();
    }

    /**
     * @param relativeDir folder relative to the files folder
     * @return absolute paths of all files under the folder (empty when there is none)
     */
    public static List<String> getListPathsFS(String relativeDir) {
        List<String> paths = new ArrayList<String>();
        listFiles(getFileFS(relativeDir), null, paths);
        // Sorted so the order does not depend on listFiles, whose order is unspecified.
        Collections.sort(paths);
        return paths;
    }

    /**
     * @param relativeDir folder relative to the files folder
     * @return paths of all files under the folder, relative to the files folder
     *         (as the server names them, e.g. "dralatec/dlc/pack/a.txt")
     */
    public static List<String> getListPathsInLocalFS(String relativeDir) {
        List<String> paths = new ArrayList<String>();
        // Paths join relativeDir as given with "/". For example, "dralatec/dlc/pack" and a.txt
        // give "dralatec/dlc/pack/a.txt"; a trailing slash in relativeDir doubles the slash.
        listFiles(getFileFS(relativeDir), relativeDir, paths);
        Collections.sort(paths);
        return paths;
    }

    private static File getFileFS(String relativePath) {
        // Needs DralatecApp.setContext to have run first.
        return new File(DralatecApp.getAppContext().getFilesDir(), relativePath);
    }

    private static void deleteRecursive(File file) {
        // listFiles gives null for a file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Runs after the children are gone, as File.delete fails on a non-empty folder. The result
        // is not checked here.
        file.delete();
    }

    private static void copyRecursive(File from, File to, boolean overwrite) throws IOException {
        if (from.isDirectory()) {
            // An existing folder is reused, and mkdirs also creates missing parents.
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("Unable to create " + to);
            }
            for (File child : from.listFiles()) {
                copyRecursive(child, new File(to, child.getName()), overwrite);
            }
        } else if (from.isFile() && (overwrite || !to.exists())) {
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // read returns -1 at the end of the file; testing > 0 also stops the loop on
                    // that.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // The nested finally blocks close the output, then the input, even when the
                    // copy fails.
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    private static void listFiles(File dir, String relativeDir, List<String> paths) {
        File[] children = dir.listFiles();
        // A missing folder or a plain file gives null, so nothing is added.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A null relativeDir means absolute paths are wanted, so no relative path is built.
            String relativePath = relativeDir == null ? null : relativeDir + "/" + child.getName();
            if (child.isDirectory()) {
                listFiles(child, relativePath, paths);
            } else {
                paths.add(relativeDir == null ? child.getAbsolutePath() : relativePath);
            }
        }
    }
}
