/*
 * Packs a list of file paths into one flat zip archive, and in the other direction unpacks a zip
 * archive and joins the text lines of its files into a single new ".dat" file. zipLogs checks
 * storage and its inputs, then delegates to zip. unzipFileAndProvideContentAsString extracts into
 * a fresh temporary folder through unzip, which relies on isInsideLocation to skip entries
 * resolving outside that folder and on dirChecker to create folder entries. The reading loop polls
 * the UnZipThread's shouldWeContinue between files and between lines, so its caller can stop the
 * work early. Failures are logged, not thrown.
 */
package com.lorsatec.android.logging.utils;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.LoggingScreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class allows to zip and unzip log files.
 *
 */
public class LogsZipper {


    /**
     * Returns true only when storage is accessible, the path is non-null, the list is non-empty
     * and the archive file exists afterwards. zip logs its own errors without rethrowing them, so
     * a partly written archive still counts as success.
     */
    public static boolean zipLogs(String zipFilePathName, List<String> files) {
        boolean result = false;

        if (LoggingManager.isStorageAccessible() && zipFilePathName != null) {
            if (files != null && files.size() > 0) {
                try {
                    File f = new File(zipFilePathName);
                    if (f.exists()) {
                        f.delete();
                    }
                    f.createNewFile();
                    zip(files, f.getAbsolutePath());
                    // The file was created just above, so this check is true even when zip stopped
                    // early.
                    result = (new File(zipFilePathName).exists()) ? true : false;
                } catch (Exception e) {
                    MktLog.w("[RC]LogsZipper", "zipLogs exception: " + e.toString());
                }
            }
        }

        return result;
    }

    /**
     * This method zips all files.
     *
     * @param files
     * @param zipFile
     */
    private static void zip(List<String> files, String zipFile) {
        // The same 2048-byte size is used for the copy array and for each BufferedInputStream.
        int BUFFER = 2048;
        if (files != null && zipFile != null) {
            BufferedInputStream origin = null;
            FileOutputStream dest = null;
            ZipOutputStream out = null;
            try {
                dest = new FileOutputStream(zipFile);
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte data[] = new byte[BUFFER];

                // Each path becomes one entry under its last "/" segment only, so "/a/x.log" is
                // stored as "x.log". Two inputs with the same final name make putNextEntry throw;
                // the error is logged and the remaining files are skipped.
                for (int i = 0; i < files.size(); i++) {
                    FileInputStream fi = new FileInputStream(files.get(i));
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(files.get(i).substring(
                            files.get(i).lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    // Each input is closed before the next one opens. If a copy fails, the stream
                    // still open is the one closed in the finally block.
                    origin.close();
                }
            } catch (Exception e) {
                MktLog.w("[RC]LogsZipper", " zip exception : ", e);
            } finally {
                // Closing the ZipOutputStream writes the archive's central directory; without it
                // the file would not be a readable zip.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (origin != null) {
                    try {
                        origin.close();
                    } catch (IOException e) {
                    }
                }
                if (dest != null) {
                    try {
                        dest.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns "Log is empty" only when unZipThread is null. It returns null when the zip path is
     * null, storage is inaccessible, or a failure occurs before the output file is named.
     * Otherwise it returns the ".dat" path, even when nothing was written to it.
     */
    public static String unzipFileAndProvideContentAsString
            (LoggingScreen.UnZipThread unZipThread) {
        String temp = "Log is empty";
        BufferedWriter superBW = null;
        File file = null;
        File fl = null;

        try {
            if(unZipThread == null){
                return temp;
            }
            String zipLog = unZipThread.file;
            if (zipLog != null) {
                if (LoggingManager.isStorageAccessible()) {
                    String pathToTheDir = LogFilesUtils.getThePathToTheLogsDirectory();
                    // The output file is named after the current millisecond time in the logs
                    // directory, and FileWriter creates it.
                    file = new File(pathToTheDir + "/" + System.currentTimeMillis() + ".dat");

                    if(file != null) {
                        FileWriter fstream;
                        try {
                            fstream = new FileWriter(file.getAbsolutePath());
                            superBW = new BufferedWriter(fstream);
                        } catch (IOException e) {
                            MktLog.w("[RC]LogsZipper"," buffered writer exception ", e);
                        }
                    }
                    if (pathToTheDir != null && file != null) {
                        // The trailing "/" matters because unzip joins the location and entry
                        // names by plain concatenation, e.g. ".../tmp123/" + "a.log".
                        pathToTheDir = pathToTheDir + "/" + "tmp" +
                                System.currentTimeMillis() + "/";
                        if (LogFilesUtils.checkTheFolder(pathToTheDir)) {
                            unzip(zipLog, pathToTheDir);

                            fl = new File(pathToTheDir);
                            if (fl != null && fl.exists() && fl.isDirectory()) {
                                File[] content = fl.listFiles();
                                if (content != null && content.length > 0) {
                                    FileInputStream fis = null;
                                    BufferedInputStream bis = null;
                                    DataInputStream dis = null;
                                    int i = 0;
                                    try {
                                        // Any file whose path contains ".zip" is passed over, so
                                        // archives nested inside the extracted content are not
                                        // read.
                                        while (i < content.length && unZipThread.shouldWeContinue()) {
                                            if (content[i].getAbsolutePath().contains(".zip")) {
                                                                /*
                                                                 * Do nothing
                                                                 */
                                            } else if (unZipThread.shouldWeContinue()) {
                                                fis = new FileInputStream(content[i]);
                                                bis = new BufferedInputStream(fis);
                                                dis = new DataInputStream(bis);

                                                // Reads until the buffered stream reports no bytes
                                                // left. readLine drops line terminators, and each
                                                // line is rewritten with "\n", so "\r\n" endings
                                                // become "\n". Stopping is checked after every line.
                                                while (dis.available() != 0 && unZipThread.
                                                        shouldWeContinue()) {
                                                    String tmpStr = dis.readLine();
                                                    if (tmpStr != null) {
                                                        superBW.write(tmpStr);
                                                        superBW.write("\n");
                                                    }
                                                }
                                                // Streams are closed on each pass. The finally block
                                                // below closes the last ones again in case reading
                                                // threw midway.
                                                fis.close();
                                                bis.close();
                                                dis.close();
                                            }
                                            i++;
                                        }
                                    } catch (Throwable th) {
                                        MktLog.e("[RC]LogsZipper", " exception ", th);
                                    } finally {
                                        try {
                                            if (fis != null) {
                                                fis.close();
                                            }
                                            if (bis != null) {
                                                bis.close();
                                            }
                                            if (dis != null) {
                                                dis.close();
                                            }
                                        } catch (Throwable th) {

                                        }
                                    }
                                }
                            }
                            // The temporary folder is removed whether or not any file was read,
                            // but only when checkTheFolder allowed extraction.
                            LogFilesUtils.smartDelete(fl);
                        }
                    }
                }
            }
        } catch (Throwable tth) {
            MktLog.e("[RC]LogsZipper", " exception ", tth);
        } finally {
            try {
                if (superBW != null) {
                    // Closing the writer flushes the buffered lines into the ".dat" file; skipping
                    // it could leave the file short or empty.
                    superBW.close();
                }
            } catch (Throwable tth) {
                EngLog.e("[RC]LogsZipper", " exception ", tth);
            }
        }

        temp = (file != null) ? file.getAbsolutePath() : null;

        return temp;
    }

    /**
     * Unzip
     *
     * @param zipFile
     * @param location
     */
    private static void unzip(String zipFile, String location) {
        FileInputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        if (zipFile != null && location != null) {
            // The outer catch only sees failures that escape the inner finally; failures while
            // reading entries are logged as warnings by the inner catch.
            try {
                try {

                    String filename;

                    ZipEntry ze;
                    is = new FileInputStream(zipFile);
                    zis = new ZipInputStream(is);

                    while ((ze = zis.getNextEntry()) != null) {
                        filename = ze.getName();

                        // Skips entries such as "../x.log" which, under location "/logs/tmp1/",
                        // resolve to "/logs/x.log" outside the target folder.
                        if (!isInsideLocation(filename, location)) {
                            zis.closeEntry();
                            continue;
                        }

                        // File entries are written straight to location plus name, so a file in a
                        // subfolder needs that folder to exist already, for example from an
                        // earlier folder entry.
                        if (ze.isDirectory()) {
                            dirChecker(filename, location);
                            continue;
                        }

                        fout = new FileOutputStream(location + filename);
                        // Copies one byte per read call until the end of the current entry.
                        for (int c = zis.read(); c != -1; c = zis.read()) {
                            fout.write(c);
                        }
                        zis.closeEntry();
                        fout.close();
                        // Cleared so that the finally block does not close this stream a second
                        // time.
                        fout = null;
                    }
                } catch (Throwable th) {
                    MktLog.w("[RC]LogsZipper", " decompress ", th);
                } finally {
                    try {
                        if (zis != null) {
                            zis.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (fout != null) {
                            fout.close();
                        }
                    } catch (Throwable th) {
                    }
                }
            } catch (Throwable th) {
                MktLog.e("[RC]LogsZipper", " unzip ", th);
            }
        }
    }

    /**
     * The separator appended to the base stops sibling folders from matching by prefix:
     * "/logs/tmp10/a" does not start with "/logs/tmp1/". An empty name resolves to the location
     * itself, so it is rejected too.
     */
    private static boolean isInsideLocation(String name, String location) throws IOException {
        String base = new File(location).getCanonicalPath() + File.separator;
        String target = new File(location + name).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * mkdirs also creates any missing parent folders; its return value is ignored, so a failure
     * shows up only when a later file write fails.
     */
    private static void dirChecker(String dir, String location) {
        if (dir != null && location != null) {
            File f = new File(location + dir);

            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }
}
