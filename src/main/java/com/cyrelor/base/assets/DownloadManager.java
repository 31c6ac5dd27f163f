/*
 * Keeps downloaded works on disk, one directory per work id under the app's files directory, and
 * serves their status, records and files. download registers a running Status and queues the fetch
 * on a single background thread, so packages are fetched one after another. unpack streams the zip
 * into the directory, marks pages ready from the index, writes the record and only then drops the
 * running entry. A work counts as stored exactly when its record file exists. Status observers are
 * notified on the main thread, and the running map is guarded by the manager's lock.
 */
package com.cyrelor.base.assets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The store of downloaded works. A work's package is fetched from the backend and unpacked into
 * app storage under works/&lt;id&gt;/, next to the work's own record (work.json); it stays there across
 * restarts until removed. Files are opened as stored.
 */
public class DownloadManager implements AssetProvider {
    private static final String TAG = DownloadManager.class.getSimpleName();
    private static final String RECORD = "work.json";
    /**
     * Rebuilt by getInstance whenever the application context differs from the one it holds.
     */
    private static DownloadManager instance;

    private final Context context;
    private final File root;
    /** The record keeps a work's series without the series' works, which link back to the work. */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            // Only the works field of Series is skipped; every other field is written.
            return field.getDeclaringClass() == Series.class && field.getName().equals("works");
        }

        @Override
        public boolean shouldSkipClass(Class<?> type) {
            return false;
        }
    }).create();
    /**
     * Used to post status notifications and failure callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued downloads run strictly in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Statuses of unpacking or fetching works, keyed by work id; an entry is removed when its
     * download completes or fails.
     */
    private final Map<String, Status> running = new HashMap<>();

    /** The genre of a series, kept with the downloads of its works. */
    public static class Genre {
        public String id;
        public String name;
        public String subName;
        public String fullName;
        public String sortableName;
    }

    /** What the store knows of one work. */
    public static class Download {
        public boolean downloaded;
    }

    /** Hears that a download ended without the work; code is the backend's HTTP status, 0 for no reply. */
    public interface DownloadListener {
        void onDownloadFailed(Work work, int code);
    }

    private DownloadManager(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "works");
    }

    /**
     * One store per running application.
     */
    public static synchronized DownloadManager getInstance() {
        Context context = Application.getContext();
        // Comparing contexts means a new Application instance gets a store rooted in its own files
        // directory.
        if (instance == null || instance.context != context) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    private File dir(String workId) {
        return new File(root, workId);
    }

    private boolean isComplete(String workId) {
        // The record is written last, so its presence means the package was fully unpacked.
        return new File(dir(workId), RECORD).exists();
    }

    /**
     * The running download's status, the shared complete status for a stored work, or null.
     */
    @Override
    public synchronized Status getStatus(String workId) {
        // A running status takes precedence, since a running work has no record yet.
        Status status = running.get(workId);
        if (status != null) {
            return status;
        }
        return isComplete(workId) ? Status.complete : null;
    }

    public synchronized Download getDownload(String workId) {
        if (!running.containsKey(workId) && !isComplete(workId)) {
            return null;
        }
        Download download = new Download();
        // A running work gives a Download with downloaded false; a stored one gives true.
        download.downloaded = isComplete(workId);
        return download;
    }

    @Override
    public InputStream openIndex(String workId) throws IOException {
        return openAsset(workId, "index.json");
    }

    @Override
    public InputStream openAsset(String workId, String name) throws IOException {
        return new FileInputStream(new File(dir(workId), name));
    }

    /** The share image stands for the work in a notification. */
    public InputStream openBigImage(String workId) throws IOException {
        return openAsset(workId, "share.jpg");
    }

    public File getFile(String workId, String name) {
        File file = new File(dir(workId), name);
        // Null rather than a File when nothing of that name was unpacked.
        return file.exists() ? file : null;
    }

    public Work getWork(String workId) throws IOException {
        try (Reader reader = new FileReader(new File(dir(workId), RECORD))) {
            return gson.fromJson(reader, Work.class);
        }
    }

    public LinkedList<Work> getDownloadedWorks() {
        LinkedList<Work> works = new LinkedList<>();
        // list returns null while the works directory does not exist yet, which yields an empty
        // list.
        String[] ids = root.list();
        if (ids != null) {
            for (String id : ids) {
                // Directories without a record, such as partial downloads, are left out.
                if (isComplete(id)) {
                    try {
                        works.add(getWork(id));
                    } catch (IOException e) {
                        // An unreadable record is logged and skipped, so one bad work does not
                        // hide the rest.
                        Log.w(TAG, "unreadable record " + id, e);
                    }
                }
            }
        }
        return works;
    }

    public Genre getGenreForSeries(String seriesId) {
        // Every record is read on each call, and the first work whose series matches and has a
        // genre wins; null means no stored work matched.
        for (Work work : getDownloadedWorks()) {
            if (work.series != null && seriesId.equals(work.series.id) && work.series.genre != null) {
                Genre genre = new Genre();
                genre.id = work.series.genre.id;
                genre.name = work.series.genre.name;
                genre.subName = work.series.genre.subName;
                genre.fullName = work.series.genre.fullName;
                genre.sortableName = work.series.genre.sortableName;
                return genre;
            }
        }
        return null;
    }

    public synchronized void remove(String workId) {
        running.remove(workId);
        delete(dir(workId));
    }

    /**
     * Children are deleted before their parent, since File.delete does not remove a directory that
     * still has entries.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Starts fetching the work's package unless it is stored or on its way. Observers of the
     * returned status hear its progress on the main thread; each page becomes ready as its file
     * lands, and the record is written last.
     */
    public synchronized Status download(final Work work, final DownloadListener listener) {
        Status status = getStatus(work.id);
        // Returns the existing running or shared complete status, so a second call for the same
        // work starts nothing new.
        if (status != null) {
            return status;
        }
        final Status newStatus = new Status(0f, false);
        newStatus.setState(Status.State.STARTED);
        // The status is registered before the task is queued, so getStatus already sees it while
        // the task waits behind other downloads.
        running.put(work.id, newStatus);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reported code stays 0 when no reply arrived. It holds the HTTP status
                // otherwise: a 403 reply gives 403, and an IOException while unpacking after a 200
                // reply gives 200.
                int code = 0;
                try {
                    Response<ResponseBody> response = ApiClientFactory.getApiClient(context).workPackage(work.id).execute();
                    code = response.code();
                    if (response.isSuccessful() && response.body() != null) {
                        unpack(work, response.body(), newStatus);
                        // The return skips fail, so only a completed unpack avoids cleanup.
                        return;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "download failed " + work.id, e);
                }
                fail(work, newStatus, code, listener);
            }
        });
        return newStatus;
    }

    private void unpack(Work work, ResponseBody body, final Status status) throws IOException {
        File dir = dir(work.id);
        dir.mkdirs();
        long total = body.contentLength();
        // Stays empty until index.json is unpacked, so page files that come before the index in
        // the package are not marked ready.
        Map<String, String> pageBySrc = new HashMap<>();
        try (CountingInputStream counter = new CountingInputStream(body.byteStream());
             ZipInputStream zip = new ZipInputStream(counter)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // Entries whose canonical path does not start with the work directory's path are
                // skipped rather than written.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                FileUtils.copy(zip, file);
                // Taken because the status and the running map are also read from other threads
                // through the synchronized getters.
                synchronized (this) {
                    if (entry.getName().equals("index.json")) {
                        pageBySrc = readPages(file);
                        status.addItems(new java.util.HashSet<>(pageBySrc.values()));
                        status.setState(Status.State.PAGES);
                    } else if (pageBySrc.containsKey(entry.getName())) {
                        status.setItemReady(pageBySrc.get(entry.getName()), true);
                    }
                    // contentLength is -1 when the size is unknown, and then progress is not
                    // updated. For example, 512 of 2048 compressed bytes read gives 0.25, capped
                    // at 1.
                    if (total > 0) {
                        status.setProgress(Math.min(1f, counter.count / (float) total));
                    }
                }
                // Each entry posts one notification to the main thread.
                notifyLater(status);
            }
        }
        // The record is the full work, as the backend has it: a caller may hold a partial one.
        Response<Work> full = ApiClientFactory.getApiClient(context).work(work.id).execute();
        try (Writer writer = new FileWriter(new File(dir, RECORD))) {
            // Falls back to the caller's work when the backend gives no usable reply.
            gson.toJson(full.isSuccessful() && full.body() != null ? full.body() : work, writer);
        }
        synchronized (this) {
            status.setProgress(1f);
            status.setReady(true);
            status.setState(Status.State.COMPLETE);
            // The running entry is dropped only after the record exists, so getStatus moves
            // straight from this status to the shared complete one with no null in between.
            running.remove(work.id);
        }
        notifyLater(status);
    }

    /** Page id by the name of its file in the package, from the index. */
    private static Map<String, String> readPages(File index) throws IOException {
        Map<String, String> pages = new HashMap<>();
        JsonNode pagesNode = new ObjectMapper().readTree(index).path("pages");
        for (Iterator<Map.Entry<String, JsonNode>> it = pagesNode.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> page = it.next();
            // The key is the page id and src is its file name, defaulting to the id when src is
            // absent. For example, "p1" with src "img/1.jpg" maps "img/1.jpg" to "p1", while "p2"
            // without src maps "p2" to "p2".
            pages.put(page.getValue().path("src").asText(page.getKey()), page.getKey());
        }
        return pages;
    }

    private void fail(final Work work, final Status status, final int code, final DownloadListener listener) {
        synchronized (this) {
            status.setError(null);
            running.remove(work.id);
        }
        // The partly unpacked directory is removed; it has no record, so the work already did not
        // count as stored.
        delete(dir(work.id));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Observers hear the failure before the listener is called, both on the main
                // thread.
                status.notifyObservers();
                if (listener != null) {
                    listener.onDownloadFailed(work, code);
                }
            }
        });
    }

    private void notifyLater(final Status status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                status.notifyObservers();
            }
        });
    }

    private static final class CountingInputStream extends java.io.FilterInputStream {
        /**
         * Bytes read from the compressed response stream, the same measure as contentLength.
         */
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // End of stream (-1) is not counted.
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }
}
