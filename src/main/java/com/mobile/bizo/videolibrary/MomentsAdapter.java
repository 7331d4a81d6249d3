/*
 * RecyclerView adapter that lays out each moment as a screen-sized card with a thumbnail and plays
 * the moment's video in one shared VideoView that moves between cards. Playback follows
 * visibility: the host forwards scroll events, resume and pause, and the adapter keeps the item at
 * playingPosition playing while it covers at least half the screen area, otherwise it switches to
 * the first item that does. When a video completes it advances to the next item if that one
 * qualifies. createLayoutManager must be called, and its manager attached, before any play or
 * visibility call, since layoutManager is used without null checks.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnMomentClickListener {
        void onMomentClick(VideoEditorMoments.MomentItem moment);
    }

    protected static class MomentViewHolder extends RecyclerView.ViewHolder {

        protected final ViewGroup container;
        protected final ImageView thumbnail;

        public MomentViewHolder(View view) {
            super(view);

            this.container = (ViewGroup) view.findViewById(R.id.moment_video_container);
            this.thumbnail = (ImageView) view.findViewById(R.id.moment_thumbnail);
        }
    }

    /**
     * Once errorCount reaches this, playMoment starts nothing new; errorCount is only ever
     * incremented in this class.
     */
    protected static final int MAX_ERRORS = 3;

    protected GridLayoutManager layoutManager;
    protected List<VideoEditorMoments.MomentItem> moments;
    protected Point screenSize;
    protected Handler handler;
    /**
     * -1 means nothing is playing; set only after start succeeds in playMoment.
     */
    protected int playingPosition = -1;
    protected VideoView videoView;
    protected Context context;
    protected RecyclerView.SmoothScroller scroller;
    /**
     * Reused scratch rectangle for getGlobalVisibleRect.
     */
    protected Rect visibleRect = new Rect();
    /**
     * Starts paused so setMoments does not begin playback before resume is called.
     */
    protected boolean paused = true;
    protected int errorCount;
    protected OnMomentClickListener listener;

    public MomentsAdapter(Context context, List<VideoEditorMoments.MomentItem> moments, Point screenSize) {
        this.context = context;
        this.moments = moments;
        this.screenSize = screenSize;
        this.handler = new Handler();
        this.scroller = new CenteringScroller(context);
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    public GridLayoutManager createLayoutManager(Context context) {
        // One column, so the grid behaves as a vertical list.
        layoutManager = new GridLayoutManager(context, 1);
        return layoutManager;
    }

    public VideoEditorMoments.MomentItem getCurrentMoment() {
        if(playingPosition >= 0 && playingPosition < getItemCount()) {
            return moments.get(playingPosition);
        } else {
            return null;
        }
    }

    /**
     * Compares the visible area with the screen area, not the item's own area; e.g. on 1080x1920
     * (2,073,600) a visible 1080x1000 gives 0.52 and counts, while 1080x900 gives 0.47 and does
     * not.
     */
    protected boolean isItemVisible(int position) {
        if(position < 0 || position >= getItemCount()) {
            return false;
        }
        View rv = layoutManager.findViewByPosition(position);
        if(rv == null || !rv.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        float area = 1f * visibleRect.width() * 1f * visibleRect.height();
        float screenArea = screenSize.x * screenSize.y;
        return area / screenArea >= 0.5f;
    }

    /**
     * If no item qualifies the loop ends at getItemCount(), and playAt treats that out-of-range
     * index as null, which only stops the current video.
     */
    protected void playFirstVisible() {
        int id = layoutManager.findFirstVisibleItemPosition();
        for(; id < getItemCount(); id++) {
            if(isItemVisible(id)) {
                break;
            }
        }

        playAt(id);
    }

    /**
     * Moments not in the list are ignored; otherwise the CenteringScroller brings the card to the
     * middle of the list.
     */
    public void scrollToMoment(VideoEditorMoments.MomentItem moment) {
        int id = moment != null ? moments.indexOf(moment) : -1;
        if(id < 0) {
            return;
        }
        scroller.setTargetPosition(id);
        layoutManager.startSmoothScroll(scroller);
    }

    public void setOnMomentClickListener(OnMomentClickListener listener) {
        this.listener = listener;
    }

    protected void playAt(final int position) {
        final VideoEditorMoments.MomentItem moment;
        if(position >= 0 && position < getItemCount()) {
            moment = moments.get(position);
        } else {
            moment = null;
        }

        playMoment(moment);
    }

    /**
     * Always tears down current playback first, so passing null just stops the video. It then
     * gives up if the error limit is reached, the moment is not in the list, or its card is not
     * laid out.
     */
    public void playMoment(final VideoEditorMoments.MomentItem moment) {
        if(videoView != null) {
            // Transparent until the first frame renders, then revealed 50 ms later by the info
            // listener.
            videoView.setAlpha(0f);
            videoView.stopPlayback();
            videoView.setVideoURI(null);
            ViewGroup vg = (ViewGroup) videoView.getParent();
            if(vg != null) {
                vg.removeView(videoView);
            }
            playingPosition = -1;
        }

        if(errorCount >= MAX_ERRORS) {
            return;
        }
        int pos = moment != null ? moments.indexOf(moment) : -1;
        if(pos < 0) {
            return;
        }
        View v = layoutManager.findViewByPosition(pos);
        if(v == null) {
            return;
        }

        if(videoView == null) {
            videoView = new VideoView(context);
        }
        ViewGroup holder = (ViewGroup) v.findViewById(R.id.moment_video_container);
        videoView.setAlpha(0f);
        // -1 and -1 are MATCH_PARENT for width and height, so the video fills the card's
        // container.
        holder.addView(videoView, -1, -1);
        videoView.setVideoPath(moment.videoUri);
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            videoView.setAlpha(1f);
                        }
                    }, 50);
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reads playingPosition at completion time, after playMoment set it to this
                // moment's index.
                if(isItemVisible(playingPosition + 1)) {
                    playAt(playingPosition + 1);
                } else {
                    playFirstVisible();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w("MomentsAdapter", "moments video error, what=" + what + ", extra=" + extra);
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                videoView.setAlpha(0f);
                errorCount++;
                return true;
            }
        });
        videoView.start();
        playingPosition = pos;
    }

    protected void setItemSize(View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MomentViewHolder mholder = (MomentViewHolder) holder;
        final VideoEditorMoments.MomentItem moment = moments.get(position);
        // Each card is the screen size with 8% of the screen height as top and bottom margin, e.g.
        // 1920 gives 153 px each.
        setItemSize(mholder.itemView, screenSize.x, screenSize.y);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mholder.itemView.getLayoutParams();
        lp.bottomMargin = lp.topMargin = (int) (screenSize.y * 0.08f);
        mholder.itemView.setLayoutParams(lp);
        Picasso.get().load(moment.imageUri).into(mholder.thumbnail);
        mholder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onMomentClick(moment);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.moment_item, parent, false);
        return new MomentViewHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only the card that holds the VideoView has a child in its container; recycling it stops
        // and detaches playback.
        if(holder instanceof MomentViewHolder) {
            MomentViewHolder mholder = (MomentViewHolder) holder;
            mholder.thumbnail.setImageBitmap(null);
            mholder.itemView.setOnClickListener(null);
            if(mholder.container.getChildCount() > 0) {
                playMoment(null);
            }
        }
        super.onViewRecycled(holder);
    }

    /**
     * dx and dy are unused; every scroll just re-checks whether the current item is still visible
     * enough.
     */
    public void onScrollEvent(int dx, int dy) {
        if(!isItemVisible(playingPosition)) {
            playFirstVisible();
        }
    }

    /**
     * Stops first because playingPosition refers to the old list; restarts only when not paused.
     */
    public void setMoments(List<VideoEditorMoments.MomentItem> moments) {
        playMoment(null);
        this.moments = moments;
        if(!paused) {
            playFirstVisible();
        }
    }

    /**
     * Stops and clears the video but leaves the view attached and playingPosition unchanged.
     */
    public void releaseVideo() {
        if(videoView != null) {
            videoView.stopPlayback();
            videoView.setVideoURI(null);
        }
    }

    /**
     * If nothing has been played yet, videoView is null and this only clears the paused flag.
     */
    public void resume() {
        paused = false;
        if(videoView != null) {
            if(isItemVisible(playingPosition)) {
                videoView.start();
            } else {
                playFirstVisible();
            }
        }
    }

    public void pause() {
        paused = true;
        if(videoView != null) {
            videoView.pause();
        }
    }

    public class CenteringScroller extends LinearSmoothScroller {

        public CenteringScroller(Context context) {
            super(context);
        }

        // Scrolls so that the center of the view matches the center of the box
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // E.g. box 0..1920 and view 2000..3920 give centers 960 and 2960, so it returns -2000.
            int boxCenter = boxStart + (boxEnd - boxStart) / 2;
            int viewCenter = viewStart + (viewEnd - viewStart) / 2;
            return boxCenter - viewCenter;
        }
    }
}
