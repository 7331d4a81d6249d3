/*
 * Describes a playable music item and turns it into an ExoPlayer MediaSource for EpidemicPlayer.
 * The base type is built from JSON and resolves its stream on demand: prepareSource asks the app's
 * helper for the track's URL and builds an HLS source from the reply, reporting through
 * TrackLoadCallback. FileTrack and AssetTrack wrap local music entries and deliver a progressive
 * source synchronously, while PlaceholderTrack is a titled entry that EpidemicPlayer never loads.
 * Identity rests on the id string alone.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.mobile.bizo.videolibrary.AbsMusicEntry;
import com.mobile.bizo.videolibrary.MusicAssetsEntry;
import com.mobile.bizo.videolibrary.MusicFileEntry;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicTrack {

    /**
     * Nested images are parsed with parse rather than fromJsonObject, so a bad images object
     * throws here and the whole track becomes null instead of a track without images.
     */
    public static final JsonModels.JsonParser<EpidemicTrack> PARSER = new JsonModels.JsonParser<EpidemicTrack>() {
        @Override
        protected EpidemicTrack parse(JSONObject jsonObject) throws JSONException {
            String id = jsonObject.getString(ID_KEY);
            String title = jsonObject.getString(TITLE_KEY);
            JSONArray mainArtistsArray = jsonObject.getJSONArray(MAIN_ARTISTS_KEY);
            // Artist names are copied in array order into a list sized to the array.
            List<String> mainArtists = new ArrayList<>(mainArtistsArray.length());
            for (int i = 0; i < mainArtistsArray.length(); i++) {
                mainArtists.add(mainArtistsArray.getString(i));
            }
            int lengthSec = jsonObject.getInt(LENGTH_KEY);
            String tierOption = jsonObject.getString(TIER_OPTION_KEY);
            boolean isPreviewOnly = jsonObject.getBoolean(IS_PREVIEW_ONLY_KEY);

            JSONObject imagesObject = jsonObject.getJSONObject(IMAGES_KEY);
            EpidemicImages images = EpidemicImages.PARSER.parse(imagesObject);

            return new EpidemicTrack(
                    id, title, mainArtists, lengthSec, tierOption,
                    isPreviewOnly, images
            );
        }

        @Override
        protected String getTag() {
            return "EpidemicTrack";
        }
    };

    private static final String ID_KEY = "id";

    private static final String TITLE_KEY = "title";

    private static final String MAIN_ARTISTS_KEY = "mainArtists";

    private static final String LENGTH_KEY = "length";

    private static final String TIER_OPTION_KEY = "tierOption";

    private static final String IS_PREVIEW_ONLY_KEY = "isPreviewOnly";

    private static final String IMAGES_KEY = "images";

    public final String id;
    public final String title;
    public final List<String> mainArtists;
    public final int lengthSec;
    public final String tierOption;
    public final boolean isPreviewOnly;
    /**
     * Only the S-size image URL is kept from EpidemicImages; the constructor discards the other
     * sizes.
     */
    public final String sImageUrl;

    public EpidemicTrack(String id, String name, List<String> mainArtists, int lengthSec, String tierOption, boolean isPreviewOnly, EpidemicImages images) {
        this.id = id;
        this.title = name;
        this.mainArtists = mainArtists;
        this.lengthSec = lengthSec;
        this.tierOption = tierOption;
        this.isPreviewOnly = isPreviewOnly;
        this.sImageUrl = images.sImage;
    }

    /**
     * Local subclasses override this to read their entry's current length, so callers and toString
     * should use it rather than the field.
     */
    public int getLengthSec() {
        return lengthSec;
    }

    /**
     * context must be the VideoLibraryApp instance because of the cast. The callback fires from
     * the helper's onSuccess or onFailure, and a null callback is tolerated.
     */
    public void prepareSource(Context context, TrackLoadCallback callback) {
        ((VideoLibraryApp) context).getEpidemicSoundHelper().fetchTrackUrls(id, new EpidemicServerManager.Callback<EpidemicTrackPreview>() {
            @Override
            public void onSuccess(EpidemicTrackPreview response) {
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");

                // The URL from the preview reply is treated as an HLS playlist, whereas local
                // tracks use progressive sources.
                HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(response.url));

                if (callback != null) callback.onSourceReady(EpidemicTrack.this, mediaSource);
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) callback.onSourceError(EpidemicTrack.this, e);
            }
        });
    }

    /**
     * Equality uses only id, so instances with the same id are equal whatever their titles or
     * subclasses, and every PlaceholderTrack, which has id "-", equals every other one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpidemicTrack)) return false;

        EpidemicTrack that = (EpidemicTrack) o;

        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicTrack{");
        sb.append("id='").append(id).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", mainArtists=").append(mainArtists);
        sb.append(", lengthSec=").append(getLengthSec());
        sb.append(", tierOption='").append(tierOption).append('\'');
        sb.append(", isPreviewOnly=").append(isPreviewOnly);
        sb.append('}');
        return sb.toString();
    }

    // Local tracks return the music entry they are backed by.
    public AbsMusicEntry getMusicEntry() {
        // Tracks parsed from JSON have no backing entry, so callers must check for null before
        // using it.
        return null;
    }

    /**
     * Base and asset tracks always report playable; only FileTrack ties this to its entry's
     * verified flag, which its markPlayable sets.
     */
    public boolean isPlayable() {
        return true;
    }

    public void markPlayable() {
    }

    /**
     * Wraps a music file on the device; its id is "file_" plus the entry name, which keeps it
     * distinct from an asset with the same name.
     */
    public static class FileTrack extends EpidemicTrack {

        private final MusicFileEntry file;

        public FileTrack(MusicFileEntry file) {
            super("file_" + file.getName(), file.getName(), new ArrayList<>(),
                    file.getLengthSec(), "", false, new EpidemicImages(""));
            this.file = file;
        }

        @Override
        public AbsMusicEntry getMusicEntry() {
            return file;
        }

        @Override
        public boolean isPlayable() {
            return file.isVerified();
        }

        @Override
        public void prepareSource(Context context, TrackLoadCallback callback) {
            // Builds a progressive source from the file's URI and reports it before this method
            // returns.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.fromFile(file.getMusicFile())
                    );
            if (callback != null) callback.onSourceReady(this, mediaSource);
        }

        @Override
        public int getLengthSec() {
            return file.getLengthSec();
        }

        @Override
        public void markPlayable() {
            this.file.setVerified(true);
        }
    }

    public static class AssetTrack extends EpidemicTrack {

        private final MusicAssetsEntry asset;

        public AssetTrack(MusicAssetsEntry asset) {
            super("asset_" + asset.getName(), asset.getName(), new ArrayList<>(),
                    asset.getLengthSec(), "", false, new EpidemicImages(""));
            this.asset = asset;
        }

        @Override
        public AbsMusicEntry getMusicEntry() {
            return asset;
        }

        @Override
        public void prepareSource(Context context, TrackLoadCallback callback) {
            String assetPath = "asset:///" + asset.getPathInAssets();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(assetPath)
                    );
            if (callback != null) callback.onSourceReady(this, mediaSource);
        }

        @Override
        public int getLengthSec() {
            return asset.getLengthSec();
        }
    }

    /**
     * Uses id "-", length -1 and a title from string resources; EpidemicPlayer.setTrack skips
     * loading any instance of this class.
     */
    public static class PlaceholderTrack extends EpidemicTrack {

        public PlaceholderTrack(Context context) {
            super("-", context.getString(R.string.placeholder_track_title), new ArrayList<String>(),
                    -1, "", false, new EpidemicImages(""));
        }
    }

    /**
     * Receives either the built source or the failure; the local subclasses only ever call
     * onSourceReady.
     */
    public interface TrackLoadCallback {

        void onSourceReady(EpidemicTrack track, MediaSource source);

        void onSourceError(EpidemicTrack track, Exception error);
    }
}
