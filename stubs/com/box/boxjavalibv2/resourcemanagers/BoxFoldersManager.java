// Part of the small working replacement for the Box client (not served; see README, stubs/):
// lists a folder of the local storage folder, a page at a time.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BoxFoldersManager {
    private final LocalBoxFolder mFolder;

    public BoxFoldersManager(LocalBoxFolder folder) {
        mFolder = folder;
    }

    /**
     * Pages the sorted local folder by the request's offset and limit and ignores its fields,
     * where the Box client asks the Box server for that page.
     */
    public BoxAndroidCollection getFolderItems(String folderId, BoxFolderRequestObject request)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        File root = mFolder.root();
        File folder = mFolder.find(folderId);
        File[] children = folder.listFiles();
        if (children == null) {
            throw new BoxServerException("not a folder: " + folderId, 404);
        }
        Arrays.sort(children);
        List<BoxTypedObject> page = new ArrayList<BoxTypedObject>();
        for (int i = request.getOffset(); i < children.length && page.size() < request.getLimit(); i++) {
            File child = children[i];
            String id = LocalBoxFolder.idOf(LocalBoxFolder.relativePath(root, child));
            String modified = ISO8601DateParser.toString(new Date(child.lastModified()));
            if (child.isDirectory()) {
                page.add(new BoxAndroidFolder(id, child.getName(), 0d, modified));
            } else {
                page.add(new BoxAndroidFile(id, child.getName(), (double) child.length(), modified));
            }
        }
        return new BoxAndroidCollection(page, children.length);
    }
}
