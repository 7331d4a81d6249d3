/*
 * Manages a disk cache for ExoPlayer playback and precaches the start of example videos in the
 * background. The constructor opens the SimpleCache and starts one worker thread that takes
 * PrioritizedRequest entries from a priority queue, lowest number first. For each entry it writes
 * a bounded prefix of the video's URL, or of its cover URL if that fails, into the cache. The
 * media source factories read from the same cache through CacheDataSourceFactory. release stops
 * the worker loop, releases the cache on the worker thread after the loop ends and shuts the
 * executor down; enqueue ignores requests after that.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.mobile.bizo.common.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCacheManager {
    public static final int FILE_LOCATION_LOCAL = 0;
    public static final int FILE_LOCATION_REMOTE = 1;
    public static final int FILE_LOCATION_ERROR = 2;
    private static final String DOCUMENT_AUTHORITIES = "com.android.providers.downloads.documents:com.android.providers.media.documents:com.android.externalstorage.documents";

    protected static class PrioritizedRequest {
        public final int priority;
        public final VideoEditorExamples.Video video;

        public PrioritizedRequest(VideoEditorExamples.Video video, int priority) {
            this.video = video;
            this.priority = priority;
        }

        /**
         * Orders lower priority values first, since PriorityBlockingQueue hands out the least
         * element; for priorities 5 and 1 it returns 4, putting 1 first. The difference is taken
         * in long and clamped so it cannot wrap: for Integer.MIN_VALUE and 1 an int result would
         * come out positive, while the long value -2147483649 clamps to Integer.MIN_VALUE and
         * keeps the order.
         */
        public static Comparator<PrioritizedRequest> comparator() {
            return new Comparator<PrioritizedRequest>() {
                @Override
                public int compare(PrioritizedRequest o1, PrioritizedRequest o2) {
                    long diff = ((long) o1.priority) - ((long) o2.priority);
                    if (diff < Integer.MIN_VALUE) {
                        diff = Integer.MIN_VALUE;
                    }
                    else if (diff > Integer.MAX_VALUE) {
                        diff = Integer.MAX_VALUE;
                    }
                    return (int) diff;
                }
            };
        }
    }

    public static class CacheDataSourceFactory implements DataSource.Factory {
        /**
         * Delegating wrapper around ExoPlayer's CacheDataSource that reports no response headers
         * and changes the flags of every DataSpec before opening.
         */
        private static class CacheDataSource implements DataSource {
            private final com.google.android.exoplayer2.upstream.cache.CacheDataSource cacheDataSource;

            CacheDataSource(com.google.android.exoplayer2.upstream.cache.CacheDataSource cacheDataSource) {
                this.cacheDataSource = cacheDataSource;
            }

            @Override
            public Map<String, List<String>> getResponseHeaders() {
                return Collections.emptyMap();
            }

            @Override
            public Uri getUri() {
                return cacheDataSource.getUri();
            }

            @Override
            public void addTransferListener(TransferListener transferListener) {
                cacheDataSource.addTransferListener(transferListener);
            }

            @Override
            public void close() throws IOException {
                cacheDataSource.close();
            }

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // Same spec with flag bit 2 cleared
                DataSpec newDataSpec = new DataSpec(dataSpec.uri, dataSpec.httpMethod, dataSpec.httpBody,
                        dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags & ~2, dataSpec.httpRequestHeaders);

                // All other fields, including position, length and key, pass through unchanged, so
                // cache lookups use the caller's key.
                return cacheDataSource.open(newDataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return cacheDataSource.read(buffer, offset, length);
            }
        }

        private final com.google.android.exoplayer2.upstream.cache.CacheDataSource.EventListener cacheFlags;
        private final Cache cache;
        private final DefaultDataSourceFactory upstreamFactory;
        private final long maxFileSize;

        /**
         * upstreamFactory supplies reads on a cache miss, maxFileSize is the fragment size given
         * to each CacheDataSink, and cacheFlags is the event listener handed to every
         * CacheDataSource.
         */
        public CacheDataSourceFactory(Context context, Cache cache, long maxFileSize, com.google.android.exoplayer2.upstream.cache.CacheDataSource.EventListener cacheFlags) {
            this.cache = cache;
            this.maxFileSize = maxFileSize;
            this.cacheFlags = cacheFlags;
            this.upstreamFactory = new DefaultDataSourceFactory(context, "-");
        }

        @Override
        public DataSource createDataSource() {
            com.google.android.exoplayer2.upstream.cache.CacheDataSource cacheDataSource = new com.google.android.exoplayer2.upstream.cache.CacheDataSource(cache,
                    upstreamFactory.createDataSource(), new FileDataSource(),
                    new CacheDataSink(cache, maxFileSize), 3, cacheFlags);

            return new CacheDataSource(cacheDataSource);
        }
    }

    public static final String CACHE_DIR_NAME = "media_cache";
    public static final int MAX_ITEMS = 100;
    /**
     * Fragment size the media source factories pass to each CacheDataSink: 10 * 1024 * 1024 is
     * 10485760 bytes.
     */
    public static final int FRAGMENT_SIZE_BYTES = 10 * 1024 * 1024; // 10 MB

    protected Context context;
    protected ScheduledExecutorService executor;

    protected PlayerView playerView;

    protected DashMediaSource.Factory dashFactory;
    protected ProgressiveMediaSource.Factory dataSourceFactory;
    protected ProgressiveMediaSource.Factory httpFactory;
    protected SimpleCache cache;

    /**
     * Precache requests waiting for the worker; the comparator keeps the lowest priority value at
     * the head.
     */
    protected PriorityBlockingQueue<PrioritizedRequest> requests;

    /**
     * Set by release; the worker loop and enqueue both check it.
     */
    protected AtomicBoolean released = new AtomicBoolean(false);

    public VideoCacheManager(final Context context) {
        this.context = context;
        this.requests = new PriorityBlockingQueue<PrioritizedRequest>(1, PrioritizedRequest.comparator());
        this.executor = Executors.newSingleThreadScheduledExecutor();

        final Cache videoCache = getCache();

        executor.submit(new Runnable() {
            @Override
            public void run() {
            // Each poll waits at most 500 ms, so the loop notices released within about that time
            // even when the queue is empty.
            while(!released.get()) {
                PrioritizedRequest request = null;

                try {
                    request = requests.poll(500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }

                if(request == null)
                    continue;

                VideoEditorExamples.Video video = request.video;
                // Videos whose precaching was turned off, for example after an earlier
                // EOFException, are skipped.
                if(!UsageManager.isExamplePrecacheEnabled(context, video))
                    continue;

                // Only the first 358400 bytes from offset 0 are cached, and both URIs use the
                // video id as their cache key.
                long precacheLength = 358400L;

                Uri[] uris = new Uri[] { Uri.parse(video.url), Uri.parse(video.coverUrl) };
                // The break after a successful write means the cover URL is tried only when
                // caching the video URL throws.
                for(Uri uri : uris) {
                    DataSpec dataSpec = new DataSpec(uri, 0L, precacheLength, video.id);
                    DataSource dataSource = new DefaultDataSourceFactory(context, "-").createDataSource();

                    try {
                        new CacheWriter(new com.google.android.exoplayer2.upstream.cache.CacheDataSource(videoCache, dataSource),
                                dataSpec, null, new CacheWriter.ProgressListener() {
                                    @Override
                                    public void onProgress(final long requestLength, final long bytesCached, final long newBytesCached) {
                                    }
                                }).cache();
                        break;
                    } catch (Exception e) {
                        Log.e("test", video.id + " CacheUtil.cache exception", e);
                        // An EOFException, thrown directly or as the cause, turns precaching off
                        // for this video through UsageManager. Any failure also removes the spans
                        // cached under the key, so no partial prefix remains.
                        if(e instanceof EOFException || e.getCause() instanceof EOFException)
                            UsageManager.setExamplePrecacheEnabled(context, video, false);

                        // Drop whatever was cached for this key
                        String key = dataSpec.key;
                        // The key is the video id; when that id is null, the URI string serves as
                        // the key instead.
                        if (key == null) {
                            key = dataSpec.uri.toString();
                        }
                        for (CacheSpan span : videoCache.getCachedSpans(key)) {
                            videoCache.removeSpan(span);
                        }
                    }
                }
            }
            }
        });
    }

    /**
     * Classifies a URI as LOCAL when its lowercase authority occurs in the colon-separated
     * DOCUMENT_AUTHORITIES string or its scheme is file, as REMOTE otherwise, and as ERROR if the
     * check throws. The authority test is a substring search over the whole string.
     */
    public static int getFileLocationType(Uri uri) {
        try {
            if(uri.getAuthority() == null || !DOCUMENT_AUTHORITIES.contains(uri.getAuthority().toLowerCase())) {
                final String scheme = uri.getScheme();
                if(scheme == null || !"file".equalsIgnoreCase(scheme))
                    return FILE_LOCATION_REMOTE;
            }

            return FILE_LOCATION_LOCAL;
        } catch(Exception e) {
            Log.w("Got exception determining fileLocationType for uri: " + uri.toString(), e);
            return FILE_LOCATION_ERROR;
        }
    }

    /**
     * Drops pending precache requests; a request the worker has already taken still runs.
     */
    public void clearQueue() {
        requests.clear();
    }

    /**
     * Order matters here. released stops the loop, and cache is nulled so later getCache calls
     * open a new one. Because the executor is single-threaded, the submitted release waits behind
     * the running worker task. If submit is rejected, the cache is released on the calling thread.
     */
    public void release() {
        released.set(true);

        final SimpleCache releasedCache = cache;
        cache = null;

        if(releasedCache != null)
        {
            try {
                // Release the cache on the worker thread after the current request finishes
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        releasedCache.release();
                    }
                });
            } catch(Exception e) {
                releasedCache.release();
            }
        }

        try {
            // shutdown lets tasks already submitted, including the cache release, run before the
            // thread ends.
            executor.shutdown();
        } catch(Exception e) {
        }
    }

    /**
     * Built once and then cached; later calls return the first factory and ignore their arguments.
     * It reads through getCache() with FRAGMENT_SIZE_BYTES fragments.
     */
    public DashMediaSource.Factory createDashFactory(final Context context, com.google.android.exoplayer2.upstream.cache.CacheDataSource.EventListener upstreamFactory) {
        if (dashFactory == null) {
            dashFactory = new DashMediaSource.Factory(new CacheDataSourceFactory(context, getCache(), FRAGMENT_SIZE_BYTES, upstreamFactory)
            );
        }
        return dashFactory;
    }

    /**
     * Also cached after the first call. Its error policy keeps the default retry delay, caps the
     * exclusion time for a failing source at 500 ms and sets the minimum retry count to 2 for
     * every data type.
     */
    public ProgressiveMediaSource.Factory createMediaSourceFactory(final Context context, com.google.android.exoplayer2.upstream.cache.CacheDataSource.EventListener upstreamFactory) {
        if (dataSourceFactory == null) {
            dataSourceFactory = new ProgressiveMediaSource.Factory(new CacheDataSourceFactory(context, getCache(), FRAGMENT_SIZE_BYTES, upstreamFactory)
            );
            dataSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy() {
                @Override
                public long getBlacklistDurationMsFor(LoadErrorInfo loadErrorInfo) {
                    // Cap the default value at 500 ms
                    return Math.min(super.getBlacklistDurationMsFor(loadErrorInfo), 500L);
                }

                @Override
                public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                    return super.getRetryDelayMsFor(loadErrorInfo);
                }

                @Override
                public int getMinimumLoadableRetryCount(int dataType) {
                    return 2;
                }
            });
        }
        return dataSourceFactory;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Created once; reads over HTTP without going through the cache.
     */
    public ProgressiveMediaSource.Factory getHttpFactory(Context context)
    {
        if(httpFactory == null)
            httpFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("-", null));
        return httpFactory;
    }

    /**
     * Lazily opens the cache in the media_cache folder of the app's cache directory, with
     * least-recently-used eviction above 100 * 1024 * 1024 bytes (104857600). The constructor
     * calls this first, so the worker shares this instance.
     */
    public SimpleCache getCache() {
        if (cache == null) {
            File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
            cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024));
        }
        return cache;
    }

    /**
     * Requests after release are dropped. Otherwise the queue has no bound, and repeated requests
     * for the same video are kept as separate entries.
     */
    public void enqueue(VideoEditorExamples.Video video, int priority) {
        if(!released.get()) {
            PrioritizedRequest request = new PrioritizedRequest(video, priority);
            requests.add(request);
        }
    }

    public void setPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }
}
