/*
 * Helpers for directory listings and counts, whole-file text reads, single-file compression and
 * loading JSON from app assets. Compressed files are named by appending .gz or .bz2 to the plain
 * name. compressFile writes a two-byte BZ prefix ahead of the CBZip2OutputStream data, and
 * readFileToString skips those two bytes before CBZip2InputStream reads, so the two methods must
 * stay in step. compressFile and getFileCount log failures instead of throwing, while
 * readFileToString throws IOException.
 */
package com.talvario.drivewell.common;

import android.content.Context;

import com.talvario.drivewell.service.CLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    public static void dumpDirList(String tag,File dir,String msg) {
        CLog.i(tag, msg + ": " + getDirList(dir));
    }

    /**
     * Age is now minus last-modified time in milliseconds; a directory with no entries yields the
     * string empty.
     */
    public static String getDirList(File dir) {
        long nowTs = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();

        File [] files = dir.listFiles();
        for(File f : files) {
            long ageMs = nowTs - f.lastModified();
            sb.append("[" + f.getName() + ",age=" + ageMs + "]");
        }

        if(files.length > 0) {
            return sb.toString();
        }
        return "empty";
    }

    /**
     * Starts from 0, so an empty directory, or one whose files all have modification times in the
     * future, returns 0.
     */
    public static long getAgeOfOldestFile(File dir) {
        long nowTs = System.currentTimeMillis();

        long oldestAgeMs = 0;

        File [] files = dir.listFiles();
        for(File f : files) {
            long ageMs = nowTs - f.lastModified();
            if(ageMs > oldestAgeMs) {
                oldestAgeMs = ageMs;
            }
        }

        return oldestAgeMs;
    }

    /**
     * Deletes each direct entry; File.delete does not remove non-empty subdirectories.
     */
    public static void cleanDir(String tag,File dir) {
        File [] files = dir.listFiles();
        for(File f : files) {
            f.delete();
        }
    }

    public static int getFileCount(String tag,File dir) {
        try {
            // listFiles returns null when dir is not a readable directory; the resulting exception
            // is caught and counted as 0.
            return dir.listFiles().length;
        }
        catch(Exception e) {
            CLog.w(tag,"getFileCount ex=" + e.getMessage());
        }
        return 0;
    }

    // reads a plain, gzip or bzip2 file; UNKNOWN picks the first of these that exists
    public static String readFileToString(String tag,File dir, String name, CompressionType typeHint) throws IOException {

        // Locks on the dir object itself, so only callers passing the same File instance are
        // serialized.
        synchronized (dir) {
            CompressionType type = CompressionType.UNKNOWN;
            File file;
            // UNKNOWN probes name, name.gz and name.bz2 in that order and returns null if none
            // exists. An explicit hint skips the existence check, and a missing file then throws
            // FileNotFoundException.
            if(typeHint == CompressionType.UNKNOWN) {
                file = new File(dir, name);
                if (file.exists()) {
                    type = CompressionType.NONE;
                } else {
                    file = new File(dir, name + CompressionType.GZIP_SUFFIX);
                    if (file.exists()) {
                        type = CompressionType.GZIP;
                    } else {
                        file = new File(dir, name + CompressionType.BZIP2_SUFFIX);
                        if (file.exists()) {
                            type = CompressionType.BZIP2;
                        } else {
                            CLog.w(tag, "File does not exist name=" + name);
                            return null;
                        }
                    }
                }
            }
            else if(typeHint == CompressionType.GZIP) {
                    file = new File(dir, name + CompressionType.GZIP_SUFFIX);
                    type = typeHint;
            } else if(typeHint == CompressionType.BZIP2) {
                    file = new File(dir, name + CompressionType.BZIP2_SUFFIX);
                    type = typeHint;
            } else if(typeHint == CompressionType.NONE) {
                    file = new File(dir, name);
                    type = typeHint;
            } else {
                file = null;
            }

            InputStream is = new FileInputStream(file);
            try {
            if (type == CompressionType.GZIP) {
                is = new GZIPInputStream(is);
            }
            if (type == CompressionType.BZIP2) {
                // swallow 2 chars, BZ header
                is.read();
                is.read();
                is = new CBZip2InputStream(is);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuffer sb = new StringBuffer();

            // readLine strips line terminators, so lines are joined with nothing between them: a
            // file holding a, newline, b reads back as ab.
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            reader.close();

            return sb.toString();
            } finally {
                // is has been reassigned to the outermost wrapper, so this closes the whole chain,
                // also when reading fails; closing after reader.close() has no further effect.
                is.close();
            }
        }
    }

    // compress the single file provided into outfile
    public static void compressFile(String tag,File fileToCompress, File outfile,CompressionType type) {

        byte[] buffer = new byte[0x10000]; // 64k copy buffer
        InputStream is = null;
        OutputStream os = null;
        boolean done = false;
        try {
            if(outfile.exists()) {
                CLog.w(tag,"compress file found existing file name=" + outfile);
                outfile.delete();
            }

            is = new BufferedInputStream(new FileInputStream(fileToCompress));
            // Every type other than GZIP, NONE included, takes the bzip2 branch.
            if(type == CompressionType.GZIP) {
                os = new FileOutputStream(outfile);
                os = new BufferedOutputStream(new GZIPOutputStream(os));
            } else {
                FileOutputStream fos =new FileOutputStream(outfile);
                os = fos;
                // append header 'B' & 'Z' required for bzip2 decompression
                fos.write("BZ".getBytes());
                os = new BufferedOutputStream(new CBZip2OutputStream(fos,3));
            }
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }

            is.close();
            // close also flushes the compressor
            os.close();
            // Reached only when both streams closed cleanly. Otherwise the finally block closes
            // what is open and deletes the partial output, and the caller learns of the failure
            // only from the missing file and the log.
            done = true;
        }
        catch(FileNotFoundException e) {
            CLog.w(tag,"FileNotFoundException reading file " + fileToCompress);
        }
        catch(IOException e) {
            CLog.w(tag,"IOException compressing file " + fileToCompress.getName() + " ex=" + e.toString());
        }
        catch(Exception e) {
            CLog.w(tag,"Exception compressing file " + fileToCompress.getName() + " ex=" + e.toString());
        }
        finally {
            if(!done) {
                closeQuietly(is);
                closeQuietly(os);
                outfile.delete();
            }
        }
    }

    /**
     * Ignores null and swallows close errors so cleanup after a failure cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if(c == null) {
            return;
        }
        try {
            c.close();
        }
        catch(Exception e) {
            // ignored
        }
    }

    public static JSONObject loadJSONFromAsset(Context context, String filename) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(filename);

            // The buffer is sized by available() and filled by one read call, then decoded as
            // UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        // Returns null if the asset can't be read or its text is not valid JSON; both errors are
        // printed as stack traces.
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
