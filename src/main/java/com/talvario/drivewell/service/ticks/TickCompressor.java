/*
 * Compresses the parsed files of an input directory with bzip2 into an output directory, holding
 * back the newest file, and keeps the notifier's dataset table pointed at the results. run first
 * builds the file list, retrying up to three times a second apart while the newest file still
 * matches the last recorded dataset. It then either packs files into size-limited bundles or, when
 * bundling is off or throws, compresses each file alone through compressFallback and compressFile.
 * Source files are deleted afterwards, and bundle renames go back through updateDatasets.
 */
package com.talvario.drivewell.service.ticks;

import android.support.annotation.NonNull;

import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.aws.TimestampedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.bzip2.CBZip2OutputStream;

/**
 * This class takes all but the newest of the current files in the FIL directory and compresses them, moving them into
 * the output directory
 */
class TickCompressor {
    private static final String TAG = "TickCompressor";
    private final File inputDir;
    private final File outputDir;
    private final TickBackendNotifier notifier;
    /**
     * Uncompressed byte count at which a bundle is closed; zero or less turns bundling off, so
     * every file is compressed on its own.
     */
    private final long bundleSizeLimit;

    TickCompressor(TickBackendNotifier notifier, File inputDir, File outputDir,
                          long bundleSizeLimit) {
        this.notifier = notifier;
        this.inputDir = inputDir;
        this.outputDir = outputDir;
        this.bundleSizeLimit = bundleSizeLimit;
    }

    /**
     * Returns false when the directory can't be listed, is empty, has no parseable files, or its
     * newest file stays the last dataset for three passes; once a file list is chosen it returns
     * true even if compression fails.
     */
    boolean run() {

        List<TimestampedFile> files = new ArrayList<>();
        for (int iter = 0; iter < 3; ++iter) {
            File[] rawFiles = inputDir.listFiles();
            logStage("run: before compression");
            // listFiles gives null when the path is not a readable directory.
            if (rawFiles == null) {
                CLog.w(TAG, "FIL dir is null");
                return false;
            }
            if (rawFiles.length == 0) {
                CLog.w(TAG, "FIL dir is empty");
                return false;
            }
            files.clear();
            for (File rawFile : rawFiles) {
                TimestampedFile tsFile = TimestampedFile.fromFile(rawFile, TAG);
                if (tsFile == null) {
                    CLog.e(TAG, "Failed to include " + rawFile.getName() + ", deleting");
                    // Files TimestampedFile cannot parse are removed so the next run does not meet
                    // them again.
                    rawFile.delete();
                } else {
                    files.add(tsFile);
                }
            }
            if (files.size() == 0) {
                CLog.w(TAG, "FIL dir: no files left to compress");
                return false;
            }

            // Sorts by TimestampedFile's natural order; the last element is then taken as the
            // newest file.
            Collections.sort(files);

            TimestampedFile lastFile = files.get(files.size() - 1);
            String lastDataset = notifier.getLastDriveDataset();

            // With files a, b, c (c newest) and last dataset "x", c is dropped from the list and
            // left on disk while a and b are compressed; if the last dataset is "c", the loop
            // sleeps and lists the directory again.
            if (lastDataset == null || !lastFile.file.getName().equals(lastDataset)) {
                files.remove(files.size() - 1);
                break;
            }

            // The third pass still matched, so nothing is compressed this time.
            if (iter == 2) {
                CLog.w(TAG, "waitForFilterEngine, not ready " + FileUtils.getDirList(inputDir));
                return false;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CLog.e(TAG, "run", e);
            }
        }


        boolean done = false;

        //
        // run bulk compression path
        //
        if (bundleSizeLimit > 0) {
            FileOutputStream zippedOutput = null;
            BufferedInputStream input = null;
            try {

                String currentFilename = null;
                BufferedOutputStream currentOutputStream = null;
                long currentOutputSize = 0;

                // Maps each source file name to the name of the bundle it went into, for renaming
                // rows in the dataset table.
                Map<String, String> oldAndNew = new HashMap<>();

                for (TimestampedFile f : files) {


                    // create output stream if necessary
                    if (currentOutputStream == null) {
                        // A bundle is named after its first file, so that file's dataset name
                        // stays valid while the others are renamed to it.
                        currentFilename = f.file.getName();
                        File zippedFile = new File(outputDir, f.file.getName() + ".bz2");
                        zippedOutput = new FileOutputStream(zippedFile);
                        // The Ant bzip2 stream does not write the leading "BZ" magic bytes itself,
                        // so they go onto the raw file first.
                        zippedOutput.write("BZ".getBytes());
                        currentOutputStream = new BufferedOutputStream(new CBZip2OutputStream(zippedOutput), 3);
                    }

                    // copy file
                    byte[] buffer = new byte[65536];
                    input = new BufferedInputStream(new FileInputStream(f.file));
                    int bytes;
                    while ((bytes = input.read(buffer)) > 0) {
                        // The size counts uncompressed input bytes, not the compressed bundle
                        // size.
                        currentOutputSize += bytes;
                        currentOutputStream.write(buffer, 0, bytes);
                    }
                    input.close();

                    oldAndNew.put(f.file.getName(), currentFilename);

                    // if desired output size is getting big
                    if (currentOutputSize >= bundleSizeLimit) {
                        // close the current output file
                        currentOutputStream.close();
                        // Example: with a limit of 100 and files of 60, 50 and 30 bytes, the first
                        // two share one bundle (110 reaches 100 and closes it) and the third
                        // starts a new one.
                        currentOutputStream = null;
                        currentOutputSize = 0;
                    }

                }

                // close the last file
                if (currentOutputStream != null) {
                    currentOutputStream.close();
                }

                // delete the old files
                for (TimestampedFile f : files) {
                    // Sources are deleted only after every bundle is closed, so an exception
                    // earlier leaves all of them for the fallback path.
                    f.file.delete();
                }

                notifier.updateDatasets(oldAndNew);

                // set the flag so the slow path is not run
                done = true;

            } catch (Exception ex) {
                // done stays false here, so the per-file path below reruns on the same list.
                CLog.e(TAG, "bulk", ex);
                closeQuietly(input);
                closeQuietly(zippedOutput);
            }
        }

        //
        // slow path (if the bulk process didn't run or failed)
        //

        if (!done) {
            compressFallback(files);
        }

        logStage("run: after compression");
        return true;
    }

    private void compressFallback(List<TimestampedFile> files) {
            CLog.i(TAG,"fallback: start");
        for (TimestampedFile f : files) {
            try {
                // compress file
                for (int i = 0; i < 3; i++) {
                    boolean ok = compressFile(f.file);
                    if (ok) {
                        CLog.i(TAG,"compressAndMoveOneFile OK file="+f.file.getName());
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        CLog.e(TAG, "fallback", e);
                    }
                }

                // delete the old file
                f.file.delete();
            }
            catch (Exception ex) {
                CLog.e(TAG,"fallback",ex);
            }
        }
    }

    /**
     * For the specified input file, create a new compressed file and copy the input file into it, with bzip2.
     * If all is well, return true.
     */
    private boolean compressFile(File sourceFile) {
        FileOutputStream output = null;
        BufferedInputStream input = null;
        try {
            // An empty source counts as success and writes no output file; the caller then deletes
            // it.
            if (sourceFile.length() == 0) {
                return true;
            }
            File outputFile = new File(outputDir, sourceFile.getName() + ".bz2");
            output = new FileOutputStream(outputFile);
            output.write("BZ".getBytes());
            input = new BufferedInputStream(new FileInputStream(sourceFile));
            BufferedOutputStream zOut = new BufferedOutputStream(new CBZip2OutputStream(output), 3);
            byte[] buffer = new byte[65536];
            int bytes;
            while ((bytes = input.read(buffer)) > 0) {
                zOut.write(buffer, 0, bytes);
            }
            input.close();
            // Closing the buffered stream finishes the bzip2 data and closes the file stream
            // beneath it; the second close in finally has no further effect.
            zOut.close();
            return true;
        } catch (FileNotFoundException e) {
            CLog.e(TAG, "FileNotFoundException reading file " + sourceFile.getName(), e);
        } catch (IOException e) {
            CLog.e(TAG, "IOException compressing file " + sourceFile.getName(), e);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }

        return false;
    }

    /**
     * Accepts null and only logs a failure to close, so cleanup can't throw over an earlier error.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            CLog.e(TAG, "close", e);
        }
    }

    private void logStage(@NonNull String stage) {
    }
}
