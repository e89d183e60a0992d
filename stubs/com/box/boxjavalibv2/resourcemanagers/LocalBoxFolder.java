// Part of the small working replacement for the Box client (not served; see README, stubs/): the
// signed-in account's files are those of a folder of this machine, named by the system property
// "cloud.storage.root". Box ids are numbers: the root folder is 0, every other item gets a number
// made from its path below the root.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalBoxFolder {
    public static final String ROOT_PROPERTY = "cloud.storage.root";

    private static final Map<String, String> sPaths = new ConcurrentHashMap<String, String>();

    private final String mAccessToken;

    public LocalBoxFolder(String accessToken) {
        mAccessToken = accessToken;
    }

    public File root() throws AuthFatalFailureException, BoxRestException {
        // Any non-empty token passes here; it is never checked with Box.
        if (mAccessToken == null || mAccessToken.length() == 0) {
            throw new AuthFatalFailureException("not signed in");
        }
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || !new File(root).isDirectory()) {
            throw new BoxRestException("no storage folder (" + ROOT_PROPERTY + "=" + root + ")");
        }
        return new File(root);
    }

    /** The id of a file or folder below the root, given as a path relative to it. */
    public static String idOf(String relativePath) {
        if (relativePath.length() == 0) {
            return "0";
        }
        // The +1 keeps every item id at 1 or more, so none equals the root's "0"; Box itself
        // assigns ids on its server.
        String id = String.valueOf((relativePath.hashCode() & 0x7fffffffL) + 1);
        sPaths.put(id, relativePath);
        return id;
    }

    public static String relativePath(File root, File file) {
        return root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    public File find(String id) throws AuthFatalFailureException, BoxRestException, BoxServerException {
        File root = root();
        if ("0".equals(id)) {
            return root;
        }
        if (!sPaths.containsKey(id)) {
            register(root, root);
        }
        String path = sPaths.get(id);
        File file = path == null ? null : new File(root, path);
        if (file == null || !file.exists()) {
            throw new BoxServerException("no item " + id, 404);
        }
        return file;
    }

    private static void register(File root, File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                idOf(relativePath(root, child));
                if (child.isDirectory()) {
                    register(root, child);
                }
            }
        }
    }
}
