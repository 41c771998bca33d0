/*
 * Stand-in for the Dropbox SDK's DropboxAPI (v1 client), whose server this host cannot reach. The
 * account's files are a local folder named by the system property "dropbox.root"; without it every
 * call fails with a DropboxException that says so. Account paths start at "/" for that folder. metadata walks it for
 * real and getFile copies a file out of it; both need a session that has finished signing in (see
 * AndroidAuthSession).
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * The entry at path; for a folder with list true, its contents too, which must be no more than
     * fileLimit. There is one version of each file, the current one: hash and rev are not used.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = local(path);
        if (!file.exists())
            throw new DropboxException("Not found: " + path);
        path = accountPath(path);
        List<Entry> contents = null;
        if (file.isDirectory() && list) {
            File[] children = children(file);
            if (children.length > fileLimit)
                throw new DropboxException("Too many entries in " + path + ": " + children.length);
            contents = new ArrayList<>();
            for (File child : children)
                contents.add(new Entry(childPath(path, child.getName()), null));
        }
        return new Entry(path, contents);
    }

    /**
     * Downloads the file at path into os. There is one version of each file, so rev is not used,
     * and no progress is reported to listener.
     */
    public void getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
        File file = local(path);
        if (!file.isFile())
            throw new DropboxException("Not found: " + path);
        try {
            Files.copy(file.toPath(), os);
        } catch (IOException e) {
            throw new DropboxException("Download of " + path + " failed: " + e.getMessage());
        }
    }

    /** The local file for an account path, once the session has signed in. */
    private File local(String path) throws DropboxException {
        if (session.getOAuth2AccessToken() == null)
            throw new DropboxException("Session not linked");
        String root = System.getProperty("dropbox.root");
        if (root == null)
            throw new DropboxException("No account folder: the system property dropbox.root is not set");
        for (String part : path.split("/"))
            if (part.equals(".."))
                throw new DropboxException("Bad path: " + path);
        return new File(root, path);
    }

    private static String accountPath(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }

    private static String childPath(String parent, String name) {
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    private static File[] children(File dir) {
        File[] children = dir.listFiles();
        if (children == null)
            return new File[0];
        Arrays.sort(children);
        return children;
    }

    /** A file or folder of the account: its path, and for a listed folder its contents. */
    public static class Entry {

        public String path;
        public List<Entry> contents;

        Entry(String path, List<Entry> contents) {
            this.path = path;
            this.contents = contents;
        }
    }
}
