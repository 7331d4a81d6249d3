package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.mobile.bizo.common.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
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

    public static class CacheDataSourceFactory implements E1.g_2.a_2 {
        private static class CacheDataSource implements E1.g_2 {
            private final com.google.android.exoplayer2.upstream.cache.a_2 cacheDataSource;

            CacheDataSource(com.google.android.exoplayer2.upstream.cache.a_2 cacheDataSource) {
                this.cacheDataSource = cacheDataSource;
            }

            @Override
            public Map a() {
                return Collections.emptyMap();
            }

            @Override
            public Uri b() {
                return cacheDataSource.b();
            }

            @Override
            public void c(E1.r_2 transferListener) {
                cacheDataSource.c(transferListener);
            }

            @Override
            public void close() throws IOException {
                cacheDataSource.close();
            }

            @Override
            public long d(E1.i_2 dataSpec) throws IOException {
                // Same spec with flag bit 2 cleared
                E1.i_2 newDataSpec = new E1.i_2(dataSpec.a, dataSpec.b, dataSpec.c,
                        dataSpec.e, dataSpec.f, dataSpec.g, dataSpec.h, dataSpec.i & ~2, dataSpec.d);

                return cacheDataSource.d(newDataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return cacheDataSource.read(buffer, offset, length);
            }
        }

        private final com.google.android.exoplayer2.upstream.cache.a_2.a_3 cacheFlags;
        private final Cache cache;
        private final E1.n_2 upstreamFactory;
        private final long maxFileSize;

        public CacheDataSourceFactory(Context context, Cache cache, long maxFileSize, com.google.android.exoplayer2.upstream.cache.a_2.a_3 cacheFlags) {
            this.cache = cache;
            this.maxFileSize = maxFileSize;
            this.cacheFlags = cacheFlags;
            this.upstreamFactory = new E1.n_2(context, "-");
        }

        @Override
        public E1.g_2 a() {
            com.google.android.exoplayer2.upstream.cache.a_2 cacheDataSource = new com.google.android.exoplayer2.upstream.cache.a_2(cache,
                    upstreamFactory.a(), new FileDataSource(),
                    new CacheDataSink(cache, maxFileSize), 3, cacheFlags);

            return new CacheDataSource(cacheDataSource);
        }
    }

    public static final String CACHE_DIR_NAME = "media_cache";
    public static final int MAX_ITEMS = 100;
    public static final int FRAGMENT_SIZE_BYTES = 10 * 1024 * 1024; // 10 MB

    protected Context context;
    protected ScheduledExecutorService executor;

    protected PlayerView playerView;

    protected DashMediaSource.Factory dashFactory;
    protected o1.u.a_2 dataSourceFactory;
    protected o1.u.a_2 httpFactory;
    protected com.google.android.exoplayer2.upstream.cache.i_2 cache;

    protected PriorityBlockingQueue<PrioritizedRequest> requests;

    protected AtomicBoolean released = new AtomicBoolean(false);

    public VideoCacheManager(final Context context) {
        this.context = context;
        this.requests = new PriorityBlockingQueue<PrioritizedRequest>(1, PrioritizedRequest.comparator());
        this.executor = Executors.newSingleThreadScheduledExecutor();

        final Cache videoCache = getCache();

        executor.submit(new Runnable() {
            @Override
            public void run() {
            while(!released.get()) {
                PrioritizedRequest request = null;

                try {
                    request = requests.poll(500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }

                if(request == null)
                    continue;

                VideoEditorExamples.Video video = request.video;
                if(!UsageManager.isExamplePrecacheEnabled(context, video))
                    continue;

                long precacheLength = 358400L;

                Uri[] uris = new Uri[] { Uri.parse(video.url), Uri.parse(video.coverUrl) };
                for(Uri uri : uris) {
                    E1.i_2 dataSpec = new E1.i_2(uri, 0L, precacheLength, video.id);
                    com.google.android.exoplayer2.upstream.a_2 dataSource = new E1.n_2(context, "-").a();

                    try {
                        com.google.android.exoplayer2.upstream.cache.d_2.a(dataSpec, videoCache,
                                dataSource, new com.google.android.exoplayer2.upstream.cache.d_2.a_2() {
                                    @Override
                                    public void a(final long requestLength, final long bytesCached, final long newBytesCached) {
                                    }
                                }, null);
                        break;
                    } catch (Exception e) {
                        Log.e("test", video.id + " CacheUtil.cache exception", e);
                        if(e instanceof EOFException || e.getCause() instanceof EOFException)
                            UsageManager.setExamplePrecacheEnabled(context, video, false);

                        // Drop whatever was cached for this key
                        String key = dataSpec.h;
                        if (key == null) {
                            key = dataSpec.a.toString();
                        }
                        for (F1.a_2 span : videoCache.k(key)) {
                            try {
                                videoCache.b(span);
                            } catch (Cache.CacheException removeException) {
                            }
                        }
                    }
                }
            }
            }
        });
    }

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

    public void clearQueue() {
        requests.clear();
    }

    public void release() {
        try {
            executor.shutdown();
        } catch(Exception e) {
        }

        if(cache != null)
        {
            cache.r();
            cache = null;
        }

        released.set(true);
    }

    public DashMediaSource.Factory createDashFactory(final Context context, com.google.android.exoplayer2.upstream.cache.a_2.a_3 upstreamFactory) {
        if (dashFactory == null) {
            dashFactory = new DashMediaSource.Factory(new CacheDataSourceFactory(context, getCache(), FRAGMENT_SIZE_BYTES, upstreamFactory)
            );
        }
        return dashFactory;
    }

    public o1.u.a_2 createMediaSourceFactory(final Context context, com.google.android.exoplayer2.upstream.cache.a_2.a_3 upstreamFactory) {
        if (dataSourceFactory == null) {
            dataSourceFactory = new o1.u.a_2(new CacheDataSourceFactory(context, getCache(), FRAGMENT_SIZE_BYTES, upstreamFactory)
            );
            dataSourceFactory.b(new com.google.android.exoplayer2.upstream.d_2() {
                @Override
                public long a(int dataType, long trackLoadDurationMs, IOException exception, int errorCount) {
                    // Cap the default value at 500 ms
                    return Math.min(super.a(dataType, trackLoadDurationMs, exception, errorCount), 500L);
                }

                @Override
                public long b(int dataType, long trackLoadDurationMs, IOException exception, int errorCount) {
                    return super.b(dataType, trackLoadDurationMs, exception, errorCount);
                }

                @Override
                public int c(int dataType) {
                    return 2;
                }
            });
        }
        return dataSourceFactory;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public o1.u.a_2 getHttpFactory(Context context)
    {
        if(httpFactory == null)
            httpFactory = new o1.u.a_2(new com.google.android.exoplayer2.upstream.c_2("-", null));
        return httpFactory;
    }

    public com.google.android.exoplayer2.upstream.cache.i_2 getCache() {
        if (cache == null) {
            File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
            cache = new com.google.android.exoplayer2.upstream.cache.i_2(cacheDir, new com.google.android.exoplayer2.upstream.cache.g_2(100 * 1024 * 1024));
        }
        return cache;
    }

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
