/*
 * Downloads publication files from the website's provisioning endpoint on a low-priority
 * background thread and installs them on the device. The run loop repeatedly picks the most
 * recently requested pending download unit for the logged-in user and hands it to downloadFile.
 * downloadFile streams the response into a per-unit temp file, resuming from its length when it
 * exists, then unpacks or moves it, indexes it, marks the unit and encrypts the result. The static
 * fields carry the active connection, unit, byte counters and pause flag, so other threads can
 * query progress or cancel the transfer while it runs. simpleDownload is a separate, blocking
 * download with no queue, status or progress tracking.
 */
package com.norroto.managers;

import android.content.Context;
import android.util.Log;

import br.com.lumis.cryptoapi.Crypto;
import br.com.lumis.cryptoapi.DecryptInputStream;

import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.entity.DownloadUnit;
import com.norroto.entity.Publication;
import com.norroto.search.FullTextSearch;

import io.realm.Realm;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadQueue implements Runnable {

    /**
     * Log tag shared by every message from this class.
     */
    private final static String TAG = DownloadQueue.class.getName();

    /**
     * Used both as the buffered-stream size and as the read chunk size, so each read asks for at
     * most 1048576 bytes.
     */
    private static final int BUFFER_SIZE = 1048576; // 1Mb

    /**
     * Connection of the queued download in progress; cancelCurrentDownload disconnects it from
     * another thread, and run clears it after each pass.
     */
    private static HttpURLConnection httpURLConnection;

    /**
     * Detached copy of the unit being downloaded, so other threads can read its ids without
     * touching the worker's Realm; null between passes.
     */
    private static DownloadUnit currentDownloadUnit;

    /**
     * Bytes of the current unit on disk, including any resumed temp-file length, used for the
     * unit's percent.
     */
    private static long currentDownloadSize;

    /**
     * Bytes counted for the whole publication: sizes of downloaded units plus progress of the
     * current one.
     */
    private static long currentPublicationDownloadSize;

    /**
     * Sum of sizes of the publication's units that are downloaded, pending, paused or in error;
     * the denominator of the publication percent.
     */
    private static long currentPublicationTotalSize;

    /**
     * Set by cancelCurrentDownload and cleared when a new unit starts; while true, a broken
     * transfer is not marked as ERROR.
     */
    private static boolean paused;

    /**
     * Each call builds a new queue and thread, so calling it twice runs two workers over the same
     * static state.
     */
    public static void start() {
        DownloadQueue downloadQueue = new DownloadQueue();
        new Thread(downloadQueue).start();
    }

    /**
     * Setting paused before disconnecting matters: the disconnect makes the read loop fail, and
     * downloadFile and run check the flag to treat that failure as a pause rather than an error.
     */
    public static void cancelCurrentDownload() {
        paused = true;
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Compares against the copy set by run, so it is true only for the duration of that unit's
     * pass.
     */
    public static boolean isDownloadingDownloadUnit(String downloadUnitId) {
        if (currentDownloadUnit != null && downloadUnitId.equals(currentDownloadUnit.getId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for any unit of the publication while one of its units is being downloaded.
     */
    public static boolean isDownloadingPublication(String publicationId) {
        if (currentDownloadUnit != null && publicationId.equals(currentDownloadUnit.getPublicationId())) {
            return true;
        } else {
            return false;
        }
    }

    public static long getResumedFileSize(DownloadUnit downloadUnit) {
        // Same temp-file path that downloadFile writes to, so a partial download reports the bytes
        // already stored.
        File file = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + downloadUnit.getId() + ".tmp");
        if (file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }

    public static long getCurrentDownloadSize() {
        return currentDownloadSize;
    }

    /**
     * Synchronized on the class, so concurrent simpleDownload calls run one at a time; it does not
     * share the queue's connection field or counters.
     */
    public static synchronized void simpleDownload(String fileId) {
        File destinationFile = new File(NorrotoContext.getFilePath(fileId));
        File tempFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + fileId + ".tmp");

        try {
            URL url = new URL(NorrotoContext.getWebsiteUrl("/br/com/lumis/publicationframework/provisioning/provisioningfiledownload.jsp?fileId=" + fileId));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            // Any earlier temp file is deleted, so this path always restarts from zero instead of
            // resuming.
            if (!tempFile.exists()) {
                tempFile.getParentFile().mkdirs();
            } else {
                tempFile.delete();
            }

            FileOutputStream fileOutputStream = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_PRIVATE);

            // Any status other than 200 ends the call silently, leaving an empty temp file and no
            // destination file.
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fileOutputStream.close();
                httpURLConnection.disconnect();
                return;
            }
            BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream(), BUFFER_SIZE);
            byte[] data = new byte[BUFFER_SIZE];
            int readCount;
            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE)) {
                // Reading stops on end of stream; an interrupt between chunks throws, and the
                // general catch below logs it.
                while ((readCount = bufferedInputStream.read(data, 0, BUFFER_SIZE)) > 0) {
                    if (Thread.interrupted()) {
                        Log.d(TAG, "Download thread interrupted");
                        throw new InterruptedException();
                    }
                    bufferedOutputStream.write(data, 0, readCount);
                }
                Log.d(TAG, "Downloaded file " + tempFile.getAbsolutePath());
                bufferedOutputStream.flush();
            } finally {
                // The connection is disconnected before the Content-Type header is read below,
                // relying on headers already received with the response.
                httpURLConnection.disconnect();
            }

            // The old destination is removed first so a zip is unpacked into a fresh directory,
            // since inflateZipFile does nothing when its output directory exists.
            if (destinationFile.exists()) {
                FileUtils.forceDelete(destinationFile);
            }
            if (isZipFile(httpURLConnection.getHeaderField("Content-Type"))) {
                inflateZipFile(tempFile, destinationFile.getAbsolutePath());
            } else {
                destinationFile.getParentFile().mkdirs();
                FileUtils.moveFile(tempFile, destinationFile);
            }
        } catch (ConnectTimeoutException connectTimeoutException) {
            Log.i(TAG, "Connection Timeout downloading file" + destinationFile.getName() + ": " +
                    connectTimeoutException.getMessage());
        } catch (ClientProtocolException clientProtocolException) {
            Log.i(TAG, "Error downloading file:" + destinationFile.getName() + ": " +
                    clientProtocolException.getMessage(), clientProtocolException);
        } catch (Exception exception) {
            Log.i(TAG, "Error downloading file:" + tempFile.getName() + ": " +
                    exception.getMessage(), exception);
        }
    }

    @Override
    public void run() {
        // Naming and lowering the priority keeps the long-running worker identifiable and behind
        // UI work.
        Thread.currentThread().setName("DownloadQueue");
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (!Thread.interrupted()) {
            try {
                // With no logged-in user there is nothing to query, so the loop polls every 5
                // seconds.
                if (NorrotoContext.getCurrentUserLogin() == null) {
                    Log.d(TAG, "Login is NULL.");
                    Thread.sleep(5000);
                    continue;
                }

                try (Realm realm = Realm.getDefaultInstance()) {
                    DownloadUnit downloadUnit = null;
                    // Pending units of the current user, newest request first; only the first one
                    // is handled per pass.
                    List<DownloadUnit> downloadUnits = realm.where(DownloadUnit.class)
                            .equalTo("status", DownloadUnit.Status.PENDING.toString())
                            .and()
                            .equalTo("users.value", NorrotoContext.getCurrentUserLogin())
                            .sort("downloadRequestDate", Sort.DESCENDING)
                            .findAll();
                    if (downloadUnits.size() > 0) {
                        downloadUnit = downloadUnits.get(0);
                    }

                    if (downloadUnit != null) {
                        paused = false;
                        // A detached copy is stored because the managed object belongs to this
                        // thread's Realm, which closes at the end of the block.
                        currentDownloadUnit = realm.copyFromRealm(downloadUnit);
                        currentDownloadSize = 0;
                        // currentDownloadUnit must be set before this call, since
                        // calcPublicationDownloadSize only recomputes for the publication of the
                        // current unit.
                        calcPublicationDownloadSize(downloadUnit.getPublicationId());
                        // Refreshing before and after the transfer lets listeners see the unit
                        // start and finish.
                        PublicationDownloadManager.refreshPublication(downloadUnit.getPublicationId());
                        downloadFile(downloadUnit);
                        PublicationDownloadManager.refreshPublication(downloadUnit.getPublicationId());
                    } else {
                        Thread.sleep(5000);
                    }
                    // Clearing the state after each pass makes isDownloading checks and progress
                    // report nothing between units.
                    currentDownloadUnit = null;
                    currentDownloadSize = 0;
                    currentPublicationDownloadSize = 0;
                } finally {
                    // When paused, cancelCurrentDownload has already disconnected; otherwise the
                    // connection left by downloadFile is closed here, and the field is always
                    // reset.
                    if (httpURLConnection != null && !paused) {
                        httpURLConnection.disconnect();
                    }
                    httpURLConnection = null;
                }
            } catch (InterruptedException interruptedException) {
                Log.e(TAG, "Thread interrupted. Download will be interrupted.", interruptedException);
                Thread.currentThread().interrupt();
            } catch (Throwable throwable) {
                Log.e(TAG, "Throwable not handled by source QueueConsumer.", throwable);
            }
        }
    }

    private void downloadFile(DownloadUnit downloadUnit) {
        String filePath = NorrotoContext.getFilePath(downloadUnit.getFileId());
        File destinationFile = new File(filePath);

        try {
            // A unit whose id equals its publication id is the publication's own unit; other units
            // first check that unit, and if it is in ERROR they are marked ERROR too and no
            // request is made.
            if (!downloadUnit.getPublicationId().equals(downloadUnit.getId())) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    DownloadUnit publicationDownloadUnit = realm.where(DownloadUnit.class)
                            .equalTo("id", downloadUnit.getPublicationId()).findFirst();
                    if (DownloadUnit.Status.ERROR.toString().equals(publicationDownloadUnit.getStatus())) {
                        realm.beginTransaction();
                        downloadUnit.setStatus(DownloadUnit.Status.ERROR.toString());
                        realm.commitTransaction();
                        realm.refresh();
                        return;
                    }
                }
            }
            // Both timeouts are 20 seconds; the connection goes into the static field so it can be
            // cancelled from outside.
            URL url = new URL(NorrotoContext.getWebsiteUrl("/br/com/lumis/publicationframework/provisioning/provisioningfiledownload.jsp?fileId=" + downloadUnit.getFileId()));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.setRequestMethod("GET");

            File tempFile = new File(NorrotoApplication.getContext().getApplicationInfo().dataDir + "/files/" + downloadUnit.getId() + ".tmp");

            FileOutputStream fileOutputStream;
            if (!tempFile.exists()) {
                tempFile.getParentFile().mkdirs();
                fileOutputStream = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_PRIVATE);
            } else {
                // Resume a partial download by appending to the existing temp file
                httpURLConnection.addRequestProperty("Range", "bytes=" + tempFile.length() + "-");
                // The resumed bytes count toward progress, e.g. a 300-byte temp file sends "Range:
                // bytes=300-" and starts both counters 300 bytes higher.
                currentDownloadSize += tempFile.length();
                currentPublicationDownloadSize += tempFile.length();
                fileOutputStream = NorrotoApplication.getContext().openFileOutput(tempFile.getName(), Context.MODE_APPEND);
            }

            httpURLConnection.connect();
            int statusCode = httpURLConnection.getResponseCode();
            // A 401 triggers a new login and returns without changing the unit's status here, so
            // if it stays pending it is picked up on a later pass.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                fileOutputStream.close();
                AuthenticationManager.login(NorrotoContext.getCurrentUserLogin(), NorrotoContext.getCurrentUserPassword());
                return;
            } else if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                fileOutputStream.close();
                PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
                return;
            }

            // For a resumed request the Content-Length is the remaining part, which matches
            // totalRead since it counts only this response's bytes.
            long contentLength = Long.parseLong(httpURLConnection.getHeaderField("Content-Length"));
            BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream(), BUFFER_SIZE);
            long totalRead = 0;
            long bytesRead = 0;
            byte[] data = new byte[BUFFER_SIZE];

            int readCount;

            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE)) {
                // Reading ends on end of stream or when a disconnect from cancelCurrentDownload
                // makes the read fail; an interrupt between chunks throws.
                while ((readCount = bufferedInputStream.read(data, 0, BUFFER_SIZE)) > 0) {
                    if (Thread.interrupted()) {
                        Log.d(TAG, "Download thread interrupted");
                        throw new InterruptedException();
                    }
                    bufferedOutputStream.write(data, 0, readCount);
                    totalRead += readCount;
                    bytesRead += readCount;
                    currentDownloadSize += readCount;
                    currentPublicationDownloadSize += readCount;
                    // Report progress roughly once per buffer's worth of data
                    if (bytesRead > 1038336L) {
                        // Percentages are rounded to two decimals below, e.g. 42.3456 becomes
                        // Math.round(4234.56) / 100 = 42.35.
                        double percent = 0.0;
                        double percentPublication = 0.0;
                        if (downloadUnit.getSize() != 0) {
                            percent = currentDownloadSize * 100.0 / downloadUnit.getSize();
                        }
                        if (downloadUnit.getSize() != 0) {
                            percentPublication = currentPublicationDownloadSize * 100.0 / currentPublicationTotalSize;
                        }
                        Log.i(TAG, "downloadFile: " + percent);
                        // bytesRead is passed as the bytes received since the previous report,
                        // then reset.
                        PublicationDownloadManager.notifyProgress(downloadUnit.getPublicationId(), downloadUnit.getId(), bytesRead,
                                (double) Math.round(percent * 100) / 100, (double) Math.round(percentPublication * 100) / 100);

                        bytesRead = 0;
                    }

                }
                // A short transfer is marked ERROR unless it was paused; in both cases the temp
                // file is kept, so a later pass can resume from its length.
                if (totalRead != contentLength) {
                    if (!paused) {
                        PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
                    }
                }
                Log.d(TAG, "Downloaded file " + tempFile.getAbsolutePath());
                bufferedOutputStream.flush();
            }

            // An incomplete transfer stops here, before touching the destination, so an existing
            // installed copy stays in place.
            if (totalRead != contentLength) {
                return;
            }

            // Removing the old destination first lets inflateZipFile create a fresh directory,
            // since it skips unpacking when the directory already exists.
            if (destinationFile.exists()) {
                FileUtils.forceDelete(destinationFile);
            }

            if (isZipFile(httpURLConnection.getHeaderField("Content-Type"))) {
                inflateZipFile(tempFile, filePath);

                // Only units other than the publication's own unit are indexed, with the indexer
                // chosen by publication type and PDF as the fallback.
                if (!downloadUnit.getId().equals(downloadUnit.getPublicationId())) {
                    Publication publication = PublicationManager.getPublicationById(downloadUnit.getPublicationId());
                    if("MAKER".equals(publication.getType())) {
                        FullTextSearch.indexMaker(filePath, downloadUnit.getPublicationId(), downloadUnit.getId());
                    } else if("ESSIA".equals(publication.getType())) {
                        FullTextSearch.indexEssia(filePath, downloadUnit.getPublicationId(), downloadUnit.getId());
                    } else {
                        FullTextSearch.indexPdf(filePath, downloadUnit.getPublicationId(), downloadUnit.getId());
                    }
                }

                PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.DOWNLOADED);
            } else {
                destinationFile.getParentFile().mkdirs();
                FileUtils.moveFile(tempFile, destinationFile);
                PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.DOWNLOADED);
            }

            // Encryption runs on the destination path after status is set to DOWNLOADED, whether
            // it holds unpacked files or the moved file.
            Crypto crypto = new Crypto();
            crypto.encryptFolder(new File(filePath));
        } catch (ConnectTimeoutException connectTimeoutException) {
            Log.i(TAG, "Connection Timeout downloading file" + destinationFile.getName() + ": " +
                    connectTimeoutException.getMessage());
            PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
        } catch (ClientProtocolException clientProtocolException) {
            Log.i(TAG, "Error downloading file:" + destinationFile.getName() + ": " +
                    clientProtocolException.getMessage(), clientProtocolException);
            PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
        } catch (Exception exception) {
            // When paused, the failure caused by the cancelling disconnect is neither logged nor
            // recorded as ERROR.
            if (!paused) {
                Log.i(TAG, "Error downloading file:" + destinationFile.getName() + ": " +
                        exception.getMessage(), exception);
                PublicationDownloadManager.updateDownloadUnitStatus(downloadUnit.getId(), DownloadUnit.Status.ERROR);
            }
        }
    }

    /**
     * Matches only the exact type, ignoring case; a value with parameters such as a charset suffix
     * is not treated as a zip.
     */
    private static boolean isZipFile(String contentType) {
        return contentType != null && contentType.toLowerCase().equals("application/zip");
    }

    /**
     * Extracts the archive into outputDir and then deletes the archive; if outputDir already
     * exists nothing is extracted and the archive is kept.
     */
    private static void inflateZipFile(File zipFile, String outputDir) throws IOException {
        File filesDir = new File(outputDir);
        if (filesDir.exists()) {
            return;
        } else {
            filesDir.mkdirs();
        }

        FileInputStream fileInputStream = new FileInputStream(zipFile);
        FilterInputStream inputStream;
        Crypto crypto = new Crypto();
        // An archive that Crypto reports as encrypted is read through a decrypting stream;
        // otherwise it is read through a plain buffer.
        if(crypto.isEncrypted(zipFile)) {
            inputStream = new DecryptInputStream(fileInputStream, crypto);
        } else {
            inputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
        }
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);

        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String path = outputDir + "/" + zipEntry.getName();
            // Each entry path is checked before anything is written, so an entry resolving outside
            // outputDir aborts the whole extraction with an IOException.
            ensureInsideDirectory(filesDir, new File(path), zipEntry.getName());
            if (zipEntry.isDirectory()) {
                File entryDir = new File(path);
                if (!entryDir.isDirectory()) {
                    entryDir.mkdirs();
                }
            } else {
                File file = new File(path);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                int readCount;

                // ZipInputStream returns -1 at the end of the current entry, which ends this copy
                // loop.
                while ((readCount = zipInputStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                    output.write(buffer, 0, readCount);
                }

                zipInputStream.closeEntry();
                output.close();
            }
        }
        zipInputStream.close();

        zipFile.delete();
    }

    private static void ensureInsideDirectory(File baseDir, File target, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links, e.g. base /a/out with entry "../x"
        // resolves to /a/x and is rejected.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Requiring the separator after the base stops a sibling such as /a/outside from passing a
        // plain prefix check against /a/out.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
    }

    public static void calcPublicationDownloadSize(String publicationId) {
        // Does nothing unless the current unit belongs to the given publication, leaving the
        // previous totals untouched.
        if (currentDownloadUnit != null && publicationId.equals(currentDownloadUnit.getPublicationId())) {
            try (Realm realm = Realm.getDefaultInstance()) {
                List<DownloadUnit> downloadUnits = realm.where(DownloadUnit.class)
                        .equalTo("publicationId", publicationId)
                        .findAll();
                // Both totals are rebuilt from scratch: downloaded units count as fully done,
                // while pending, paused and error units add only to the total, so a unit with 0
                // bytes done counts as 0 percent.
                currentPublicationTotalSize = 0;
                currentPublicationDownloadSize = 0;
                for (DownloadUnit downloadUnit : downloadUnits) {
                    if (downloadUnit.getStatus().equals(DownloadUnit.Status.DOWNLOADED.toString())) {
                        currentPublicationTotalSize += downloadUnit.getSize();
                        currentPublicationDownloadSize += downloadUnit.getSize();
                    } else {
                        if (downloadUnit.getStatus().equals(DownloadUnit.Status.PENDING.toString()) || downloadUnit.getStatus().equals(DownloadUnit.Status.PAUSED.toString())
                                || downloadUnit.getStatus().equals(DownloadUnit.Status.ERROR.toString()))
                            currentPublicationTotalSize += downloadUnit.getSize();
                    }
                }
            }
        }
    }
}
