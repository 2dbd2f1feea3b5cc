/*
 * Implements the core file layer on Android: it resolves public external folders, downloads files
 * with OkHttp, clears caches and deletes files. download streams a successful response body into
 * the destination path. On an HTTP error it builds a message, adding the stored description of the
 * document when an id is given, and throws a CodedException with the status code. Checked
 * exceptions inside download escape unchanged through sneakyThrow. delete runs a shell rm with two
 * drainer threads and falls back to the superclass deletion if running it fails.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.PhotoUtilsKt;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.exception.CodedException;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.cache2.AbstractFileApp;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.FileNames;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

final class FileStorage extends AbstractFileApp {

    private final Context context;

    FileStorage(final File appFiles, final Context c) {
        super(appFiles);
        this.context = c;
    }

    @Override
    public final String externalDirectoryFor(final ExternalDirectoryType type) {
        // SCREENSHOTS maps to the app's screenshot public directory, and DOWNLOADS to a subfolder
        // of the public Downloads directory named after the sanitized screenshot_folder string;
        // any other type throws.
        File folder;
        switch (type) {
            case SCREENSHOTS:
                folder = PhotoUtilsKt.screenshotsPublicDirectory(context);
                break;
            case DOWNLOADS:
                folder = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    FileNames.sanitizeFileName(context.getString(R.string.screenshot_folder)));
                break;
            default:
                throw new IllegalArgumentException("Unsuported directory type : " + type);
        }
        // An existing folder is accepted as is; a missing one must be created, or the call throws
        // rather than returning an unusable path.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalArgumentException(
                "Cannot create external directory : " + folder.getAbsolutePath());
        }
        return folder.getAbsolutePath();
    }

    @Override
    public final void download(
        final Optional<Long> optionalDocumentId,
        final String urlString,
        final String destinationString
    ) throws FileNotFoundException, MalformedURLException {
        try {
            final URL url = new URL(urlString);
            final File destination = new File(destinationString);
            Log.d("FileProvider", "Will download " + url + " on thread " + Thread.currentThread().getId());
            // Any earlier file at the destination is removed first, so a failed or skipped
            // download leaves no stale copy behind.
            destination.delete();
            final Request.Builder requestBuilder = new Request.Builder().url(url);
            // With useHeadRequests set the call becomes a HEAD request, so a success status is
            // obtained without transferring the file body.
            if (TalrerelApplication.useHeadRequests()) {
                requestBuilder.head();
            }
            final Response response = TalrerelApplication.downloadsClient.newCall(requestBuilder.build()).execute();
            if (response.isSuccessful()) {
                // With skipFileWrites set, a successful response returns here and the destination
                // stays deleted.
                if (TalrerelApplication.skipFileWrites()) {
                    return;
                }
                final OutputStream writer = new BufferedOutputStream(new FileOutputStream(destination));
                final InputStream responseStream = new BufferedInputStream(response.body().byteStream());
                try {
                    ByteStreams.copy(responseStream, writer);
                    writer.flush();
                    Log.d("FileProvider", "Successfuly downloaded " + url + " on thread " + Thread.currentThread().getId());
                } catch (Exception e) {
                    destination.delete();
                    // Only a plain IOException whose message contains ENOSPC (no space left on
                    // device) becomes a NetworkException; subclasses and other failures are
                    // rethrown unchanged. In both cases the partial file has already been deleted.
                    if (e.getClass().equals(IOException.class) && e.getMessage().contains("ENOSPC")) {
                        throw new NetworkException(e);
                    }
                    throw e;
                } finally {
                    // Closing happens in this order even when copying failed: file writer first,
                    // then the buffered response stream and the body.
                    writer.close();
                    responseStream.close();
                    response.body().close();
                }
            } else {
                // The response is released before the message is built, since only its status code
                // and the URL are used afterwards.
                response.close();
                final StringBuilder message = new StringBuilder(50);
                message
                    .append("Http error ")
                    .append(response.code())
                    .append(". Cannot download file : ")
                    .append(url.toString());
                // For example, an HTTP 404 with a document id whose record exists yields a message
                // with a second line from CacheFiles.describeDocument and an exception carrying
                // code 404.
                if (optionalDocumentId.isPresent()) {
                    // Add infos about failing file in message.
                    final List<Document> documents = DataLayer
                        .documents()
                        .findDocumentsById(Sets.newHashSet(optionalDocumentId.get()));
                    if (!documents.isEmpty()) {
                        // There will be only one, since we searched by id.
                        message
                            .append('\n')
                            .append(CacheFiles.describeDocument(documents.get(0)));
                    }
                }

                throw new CodedException(response.code(), message.toString());
            }
        } catch (final Throwable thrown) {
            // The call itself throws, so the original CodedException, IOException or other
            // throwable propagates with its own type; the throw keyword only ends the method
            // without a return value.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void clearFileCache() {
        // Empties the internal cache directory and, when shared storage is available, the external
        // one; then it clears Glide's memory cache. Glide requires clearMemory on the main thread,
        // so this method carries that constraint.
        Model.files().delete(context.getCacheDir().getAbsolutePath());
        final File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            Model.files().delete(externalCacheDir.getAbsolutePath());
        }
        Glide.get(context).clearMemory();
    }

    @Override
    public final void delete(final String file) {
        if (!new File(file).exists()) {
            return;
        }
        final Runtime runtime = Runtime.getRuntime();
        try {
            // The path is passed as positional argument $1 to sh -c, with "--" filling $0, instead
            // of being pasted into the command text, so spaces or quotes in the name cannot alter
            // the command.
            Process process = runtime.exec(new String[]{"sh", "-c", "rm -r \"$1\"", "--", file});
            // Both output pipes are read on separate threads so rm cannot stall on a full pipe
            // while waitFor blocks this thread.
            new StreamDrainer(process.getErrorStream()).start();
            new StreamDrainer(process.getInputStream()).start();
            process.waitFor();
        } catch (final Exception e) {
            // A failed exec or an interrupted wait is reported silently, and the superclass's own
            // deletion is tried instead.
            ErrorReport.silent(e).report.handle();
            super.delete(file);
        }
    }

    // Rethrows any throwable without it having to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so this unchecked cast lets a
        // checked throwable leave download without being declared.
        throw (T) thrown;
    }

    /**
     * Reads a stream line by line and discards it, ending when the child process closes that
     * stream.
     */
    private static final class StreamDrainer extends Thread {

        private final InputStream stream;

        private StreamDrainer(final InputStream s) {
            this.stream = s;
        }

        @Override
        public final void run() {
            try {
                final BufferedReader es = new BufferedReader(new InputStreamReader(this.stream));
                while (es.readLine() != null) {
                    // Drain it
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
