/*
 * Shows media controls on top of an anchor ViewGroup and forwards every button, seek-bar and key
 * action to a PlayerControl. setAnchorView inflates the controller layout and runs setupControls,
 * which sizes the buttons from the screen metrics and fills the two app buttons with the two
 * PlayerApp entries that are not the running package. showForTimeout adds the view at the bottom
 * of the anchor and schedules a delayed MSG_FADE_OUT that calls hide, which removes it again.
 * While it is showing and the user is not dragging the seek bar, ControllerHandler keeps reposting
 * MSG_SHOW_PROGRESS to refresh the progress bar and time labels. Nothing is shown before
 * setAnchorView, and the handler and click listeners do nothing until setMediaPlayer supplies a
 * player.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitButtonGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a MediaPlayer.
 */
public class PlayerControllerView extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "PlayerControllerView";

    /**
     * Lists the companion apps that can fill the two app buttons; loadApps takes the first two in
     * this order whose package name differs from the running app.
     */
    public static enum PlayerApp {

        SLOW_MOTION(R.string.app_name_slowmotion, R.drawable.app_slowmotion, "com.mobile.bizo.slowmotion"),
        VIDEO_FILTERS(R.string.app_name_videofilters, R.drawable.app_videofilters, "com.mobile.bizo.videofilters"),
        REVERSE(R.string.app_name_reverse, R.drawable.app_reverse, "com.mobile.bizo.reverse");

        /**
         * Compared with Context.getPackageName() in loadApps to leave out the app that is
         * currently running.
         */
        public final String packageName;

        /**
         * String resource used as the button label in setupControls.
         */
        private int nameResId;

        /**
         * Drawable resource used as the button background in setupControls.
         */
        private int backgroundResId;

        private PlayerApp(int nameResId, int backgroundResId, String packageName) {
            this.nameResId = nameResId;
            this.backgroundResId = backgroundResId;
            this.packageName = packageName;
        }
    }

    /**
     * Callbacks that the controller drives; positions and durations are in milliseconds, as
     * formatTime and the 1000-step seek bar mapping assume.
     */
    public interface PlayerControl {

        void start();

        void pause();

        boolean canPause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        void rewind();

        void fastForward();

        void stepBack();

        void stepForward();

        void skipPrevious();

        void skipNext();

        void launchFirstApp(PlayerApp playerApp);

        void launchSecondApp(PlayerApp playerApp);
    }

    /**
     * Handler message that hides the controller when the show timeout ends.
     */
    private static final int MSG_FADE_OUT = 1;

    /**
     * Handler message that refreshes the progress and reschedules itself while the controller is
     * showing.
     */
    private static final int MSG_SHOW_PROGRESS = 2;

    private PlayerControl mediaPlayer;

    /**
     * Parent that the controller adds itself to in showForTimeout and removes itself from in hide;
     * while it is null, showing and hiding do nothing.
     */
    private ViewGroup anchorView;

    /**
     * The inflated controller layout; it stays null until createView runs, and
     * updatePlayPauseImage does nothing until then.
     */
    private View rootView;

    private ProgressBar progressBar;

    private TextView positionText;

    private TextView durationText;

    /**
     * True from the moment showForTimeout attaches the view to anchorView until hide detaches it;
     * it also stops the progress loop.
     */
    private boolean isShowing;

    private boolean defaultVisible;

    private TextFitButton firstAppButton;

    private TextFitButton secondAppButton;

    private ViewGroup moreView;

    private View goProButton;

    private Context context;

    /**
     * Kept so that a layout inflated later by setAnchorView still gets the visibility set through
     * setApp0Visibility.
     */
    private int firstAppVisibility = View.VISIBLE;

    /**
     * Kept so that a layout inflated later still gets the visibility set through
     * setApp1Visibility.
     */
    private int secondAppVisibility = View.VISIBLE;

    private PlayerApp firstApp;

    private PlayerApp secondApp;

    /**
     * Milliseconds before the controller hides itself after any interaction; setDefaultShowTimeout
     * changes it.
     */
    private int defaultShowTimeout = 3000;

    /**
     * True while the user drags the seek bar; updateProgress returns early and the handler stops
     * reposting so that it does not move the thumb under the finger.
     */
    private boolean isSeeking;

    private Handler uiHandler = new ControllerHandler(this);

    private TextFitButton rewindButton;

    private TextFitButton fastForwardButton;

    private ImageButton previousButton;

    private ImageButton nextButton;

    private ImageButton stepForwardButton;

    private ImageButton stepBackButton;

    private ImageButton playPauseButton;

    private ImageButton moreButton;

    /**
     * Shared buffer behind formatter; formatTime empties it before each use because Formatter
     * appends to it.
     */
    StringBuilder formatBuilder;

    Formatter formatter;

    private TextFitButtonGroup buttonLayout = new TextFitButtonGroup();

    /**
     * Holds the view only weakly, so messages still waiting in the queue do not keep a detached
     * controller alive.
     */
    private static class ControllerHandler extends Handler {

        private final WeakReference<PlayerControllerView> viewRef;

        ControllerHandler(PlayerControllerView playerView) {
            viewRef = new WeakReference<PlayerControllerView>(playerView);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerControllerView view = viewRef.get();
            // Drops the message when the view has been collected or no player is set; with no
            // player the progress loop stops until showForTimeout posts a new message.
            if (view == null || view.mediaPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case MSG_FADE_OUT:
                    view.hide();
                    break;
                case MSG_SHOW_PROGRESS:
                    pos = view.updateProgress();
                    // Reschedules only while the controller is visible and not being dragged, so
                    // hide or a seek gesture ends the loop.
                    if (!view.isSeeking && view.isShowing) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        long delay = 200;
                        if (view.mediaPlayer.isPlaying()) {
                            // Aims the next refresh at the next whole second, but never waits more
                            // than 200 ms: at position 12900 ms the wait is 1000 - 900 = 100 ms,
                            // and at 12345 ms it is min(200, 655) = 200 ms. When paused it polls
                            // every 200 ms.
                            delay = Math.min(delay, 1000 - pos % 1000);
                        }
                        sendMessageDelayed(msg, delay);
                    }
                    break;
            }
        }
    }

    private OnClickListener playPauseClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            togglePlayPause();
            showForTimeout(defaultShowTimeout);
        }
    };

    /**
     * Toggles the extra panel and keeps the more button selected while it is open; setMoreOpened
     * calls this directly.
     */
    private OnClickListener moreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moreView != null) {
                boolean isVisible = moreView.getVisibility() == View.VISIBLE;
                moreView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                if (moreButton != null) {
                    moreButton.setSelected(!isVisible);
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStartTrackingTouch(SeekBar bar) {
            // One hour, so the controller does not fade out while a finger is still on the seek
            // bar; onStopTrackingTouch brings back the normal timeout.
            showForTimeout(3600000);
            isSeeking = true;
            // Stops the pending refresh so that it cannot overwrite the position the user is
            // dragging to.
            uiHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mediaPlayer == null) {
                return;
            }

            // Changes made by updateProgress through setProgress arrive here too; only user drags
            // should seek.
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps the seek-bar value, 0 to 1000 as set in setupControls, onto the duration: with
            // 90000 ms and progress 250 the seek goes to 22500 ms. The long product keeps
            // durations above about 35 minutes from overflowing int.
            long newposition = ((long) mediaPlayer.getDuration() * progress) / 1000L;
            mediaPlayer.seekTo((int)newposition);
            if (positionText != null) {
                positionText.setText(formatTime((int)newposition));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            isSeeking = false;
            // isSeeking is cleared first, so this refresh and the restarted loop really update
            // again.
            updateProgress();
            updatePlayPauseImage();
            showForTimeout(defaultShowTimeout);
            uiHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
    };

    private OnClickListener rewindClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.rewind();
        }
    };

    private OnClickListener fastForwardClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.fastForward();
        }
    };

    /**
     * Passes the PlayerApp that loadApps chose, so the player knows which companion app to open.
     */
    private OnClickListener firstAppClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.launchFirstApp(firstApp);
        }
    };

    private OnClickListener secondAppClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.launchSecondApp(secondApp);
        }
    };

    private OnClickListener previousClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.skipPrevious();
        }
    };

    private OnClickListener nextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.skipNext();
        }
    };

    private OnClickListener stepBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.stepBack();
        }
    };

    private OnClickListener stepForwardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.stepForward();
        }
    };

    /**
     * Constructor used for layout inflation; the controls are built later, in createView.
     */
    public PlayerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        defaultVisible = true;
        Log.i("PlayerControllerView", "PlayerControllerView");
    }

    /**
     * Only ever disables the play/pause button, when the player cannot pause; setEnabled is the
     * path that re-enables it. An IncompatibleClassChangeError from canPause is swallowed and
     * leaves the button unchanged.
     */
    private void updatePauseButtonState() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (playPauseButton != null && !mediaPlayer.canPause()) {
                playPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    /**
     * Flips the player state and then updates the icon, so the icon reflects the new isPlaying
     * value.
     */
    private void togglePlayPause() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }

        updatePlayPauseImage();
    }

    private void setupControls(View rootView) {
        // Must run first, because the app buttons below read firstApp and secondApp.
        loadApps();

        boolean isTablet = false;
        // A display wider than tall is treated as a tablet, which doubles both spacing widths
        // below.
        if (getContext().getResources().getDisplayMetrics().widthPixels > getContext()
                .getResources().getDisplayMetrics().heightPixels) // landscape -
                                                                  // tablet
            isTablet = true;

        // Base size is 60 dp high and 72% of that wide, capped at 11% of the screen width with the
        // height scaled to match. For example, if the 60 dp give 120 px, the width is 86; on a 720
        // px wide screen the cap is 79, so the height becomes 120 * 79 / 86 = 110 and the width
        // 79.
        int buttonHeight = (int)Util.pxFromDp(getContext(), 60);
        int buttonWidth = (int)(0.72f * buttonHeight);
        int maxButtonWidth = (int)(0.11f * getContext().getResources().getDisplayMetrics().widthPixels);
        if (buttonWidth > maxButtonWidth) {
            buttonHeight = (int)((buttonHeight * 1f * maxButtonWidth) / buttonWidth);
            buttonWidth = maxButtonWidth;
        }

        // Gaps between buttons grow with button height: with a height of 110 in portrait they are
        // 27 and 22 px.
        int delimeterWidth = (int)(0.25f * buttonHeight) * (isTablet ? 2 : 1);
        int delimeterWidth2 = (int)(0.2f * buttonHeight) * (isTablet ? 2 : 1);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.player_app_overlay);
        // A single bitmap, text region and scale mode are shared by both app buttons through
        // setImage.
        RectF textRegion = new RectF(0, 0.55f, 0.75f, 0.25f);
        Matrix.ScaleToFit scaleToFit = Matrix.ScaleToFit.FILL;

        // Cast and used without a null check, so the layout must contain this panel; it starts
        // hidden and the more button opens it.
        moreView = (ViewGroup)rootView.findViewById(R.id.player_more_layout);
        moreView.setVisibility(View.GONE);

        playPauseButton = (ImageButton)rootView.findViewById(R.id.player_play_pause);
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseClickListener);

            RelativeLayout.LayoutParams playPauseLayoutParams = (RelativeLayout.LayoutParams)playPauseButton
                    .getLayoutParams();
            // Play/pause is a square 60% of the button height, with the larger gap on its left.
            int width = (int)(buttonHeight * 0.6f);
            playPauseLayoutParams.width = width;
            playPauseLayoutParams.height = width;
            playPauseLayoutParams.leftMargin = delimeterWidth;
            playPauseButton.setLayoutParams(playPauseLayoutParams);
        }

        previousButton = (ImageButton)rootView.findViewById(R.id.player_previous);
        if (previousButton != null) {
            previousButton.setOnClickListener(previousClickListener);
            RelativeLayout.LayoutParams previousLayoutParams = (RelativeLayout.LayoutParams)previousButton
                    .getLayoutParams();
            previousLayoutParams.width = buttonWidth;
            previousLayoutParams.height = buttonWidth;
            previousButton.setLayoutParams(previousLayoutParams);
        }
        nextButton = (ImageButton)rootView.findViewById(R.id.player_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(nextClickListener);
            RelativeLayout.LayoutParams nextLayoutParams = (RelativeLayout.LayoutParams)nextButton
                    .getLayoutParams();
            nextLayoutParams.width = buttonWidth;
            nextLayoutParams.height = buttonWidth;
            nextLayoutParams.leftMargin = delimeterWidth2;
            nextButton.setLayoutParams(nextLayoutParams);
        }
        stepBackButton = (ImageButton)rootView.findViewById(R.id.player_step_back);
        if (stepBackButton != null) {
            stepBackButton.setOnClickListener(stepBackClickListener);
            RelativeLayout.LayoutParams stepBackLayoutParams = (RelativeLayout.LayoutParams)stepBackButton
                    .getLayoutParams();
            stepBackLayoutParams.width = buttonWidth;
            stepBackLayoutParams.height = buttonWidth;
            stepBackLayoutParams.leftMargin = delimeterWidth2;
            stepBackButton.setLayoutParams(stepBackLayoutParams);
        }
        stepForwardButton = (ImageButton)rootView.findViewById(R.id.player_step_forward);
        if (stepForwardButton != null) {
            stepForwardButton.setOnClickListener(stepForwardClickListener);
            RelativeLayout.LayoutParams stepForwardLayoutParams = (RelativeLayout.LayoutParams)stepForwardButton
                    .getLayoutParams();
            stepForwardLayoutParams.width = buttonWidth;
            stepForwardLayoutParams.height = buttonWidth;
            stepForwardLayoutParams.leftMargin = delimeterWidth2;
            stepForwardButton.setLayoutParams(stepForwardLayoutParams);
        }
        moreButton = (ImageButton)rootView.findViewById(R.id.player_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(moreClickListener);
            RelativeLayout.LayoutParams moreLayoutParams = (RelativeLayout.LayoutParams)moreButton
                    .getLayoutParams();
            moreLayoutParams.width = buttonWidth;
            moreLayoutParams.height = buttonWidth;
            moreLayoutParams.leftMargin = delimeterWidth2;
            moreLayoutParams.rightMargin = delimeterWidth;
            moreButton.setLayoutParams(moreLayoutParams);
        }

        rewindButton = (TextFitButton)rootView.findViewById(R.id.player_rewind);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(rewindClickListener);
            RelativeLayout.LayoutParams rewindLayoutParams = (RelativeLayout.LayoutParams)rewindButton
                    .getLayoutParams();
            rewindLayoutParams.width = buttonWidth;
            rewindLayoutParams.height = buttonHeight;
            rewindLayoutParams.rightMargin = delimeterWidth;
            rewindButton.setLayoutParams(rewindLayoutParams);
        }
        fastForwardButton = (TextFitButton)rootView.findViewById(R.id.player_fast_forward);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(fastForwardClickListener);
            RelativeLayout.LayoutParams fastForwardLayoutParams = (RelativeLayout.LayoutParams)fastForwardButton
                    .getLayoutParams();
            fastForwardLayoutParams.width = buttonWidth;
            fastForwardLayoutParams.height = buttonHeight;
            fastForwardLayoutParams.leftMargin = delimeterWidth2;
            fastForwardLayoutParams.rightMargin = delimeterWidth2;
            fastForwardButton.setLayoutParams(fastForwardLayoutParams);
        }
        firstAppButton = (TextFitButton)rootView.findViewById(R.id.player_app0);
        if (firstAppButton != null) {
            // Label and background come from the PlayerApp picked by loadApps, so every inflation
            // shows the same two apps.
            firstAppButton.setText(firstApp.nameResId);
            firstAppButton.setBackgroundResource(firstApp.backgroundResId);
            firstAppButton.setImage(bitmap, textRegion,
                    scaleToFit);
            firstAppButton.setOnClickListener(firstAppClickListener);
            RelativeLayout.LayoutParams firstAppLayoutParams = (RelativeLayout.LayoutParams)firstAppButton
                    .getLayoutParams();
            firstAppLayoutParams.width = buttonWidth;
            firstAppLayoutParams.height = buttonHeight;
            firstAppLayoutParams.leftMargin = delimeterWidth2;
            firstAppLayoutParams.rightMargin = delimeterWidth2;
            firstAppButton.setLayoutParams(firstAppLayoutParams);
            // Applies any visibility set through setApp0Visibility before this layout existed.
            firstAppButton.setVisibility(firstAppVisibility);
        }
        secondAppButton = (TextFitButton)rootView.findViewById(R.id.player_app1);
        if (secondAppButton != null) {
            secondAppButton.setText(secondApp.nameResId);
            secondAppButton.setBackgroundResource(secondApp.backgroundResId);
            secondAppButton.setImage(bitmap, textRegion,
                    scaleToFit);
            secondAppButton.setOnClickListener(secondAppClickListener);
            RelativeLayout.LayoutParams secondAppLayoutParams = (RelativeLayout.LayoutParams)secondAppButton
                    .getLayoutParams();
            secondAppLayoutParams.width = buttonWidth;
            secondAppLayoutParams.height = buttonHeight;
            secondAppLayoutParams.rightMargin = delimeterWidth2;
            secondAppButton.setLayoutParams(secondAppLayoutParams);
            // Applies any visibility set through setApp1Visibility before this layout existed.
            secondAppButton.setVisibility(secondAppVisibility);
        }

        goProButton = rootView.findViewById(R.id.player_go_pro);

        // Registers the four text buttons together in buttonLayout; any of them may be null if the
        // layout does not contain it.
        buttonLayout.addButtons(rewindButton, fastForwardButton,
                firstAppButton, secondAppButton);

        progressBar = (ProgressBar)rootView.findViewById(R.id.player_progress);
        if (progressBar != null) {
            // Only a SeekBar can be dragged; a plain ProgressBar just shows progress.
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar)progressBar;
                seeker.setOnSeekBarChangeListener(seekBarListener);
            }
            // The 0 to 1000 scale that updateProgress and onProgressChanged both use.
            progressBar.setMax(1000);
        }

        durationText = (TextView)rootView.findViewById(R.id.player_duration);
        positionText = (TextView)rootView.findViewById(R.id.player_position);
        formatBuilder = new StringBuilder();
        // Numbers follow the device's default locale.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * The enum packages are distinct, so at most one entry is removed and at least two remain,
     * which makes both get calls valid.
     */
    private void loadApps() {
        PlayerApp[] apps = PlayerApp.values();
        String currentApp = getContext().getPackageName();
        ArrayList<PlayerApp> filteredApps = new ArrayList<PlayerApp>();
        for (PlayerApp app : apps) {
            if (!app.packageName.equals(currentApp))
                filteredApps.add(app);
        }

        firstApp = filteredApps.get(0);
        secondApp = filteredApps.get(1);
    }

    /**
     * Update the UI text views position/duration, progress bar.
     * 
     * @return elapsed time in milliseconds.
     */
    private int updateProgress() {
        // Returns 0 when nothing is refreshed; the handler then waits min(200, 1000) = 200 ms
        // before the next try.
        if (mediaPlayer == null || isSeeking) {
            return 0;
        }

        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();

        if (progressBar != null) {
            // A zero duration skips the thumb update and so avoids dividing by zero. For example,
            // 45000 ms of 180000 ms gives 1000 * 45000 / 180000 = 250.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress((int)pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // Buffer percentage 0 to 100 is scaled by 10 to the same 0 to 1000 range.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }

        if (positionText != null) {
            positionText.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Truncates to whole seconds and adds the hour field only when it is nonzero: 3725000 ms gives
     * 1:02:05, and 65000 ms gives 01:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to formatBuilder, so it has to be emptied or earlier results would
        // stay in front of this one.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Picks pause while playing, replay when stopped at the end, and play otherwise.
     */
    public void updatePlayPauseImage() {
        if (rootView == null || playPauseButton == null || mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.player_pause);
        } else {
            // Counts as ended when within 200 ms of the end: position 9850 of 10000 gives 10050 >
            // 10000, so the replay icon is shown.
            boolean isEnded = mediaPlayer.getCurrentPosition() + 200 > mediaPlayer.getDuration();
            if (isEnded) {
                playPauseButton.setImageResource(R.drawable.player_replay);
            } else {
                playPauseButton.setImageResource(R.drawable.player_play);
            }
        }
    }

    /**
     * With no player every key is consumed and nothing happens.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mediaPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN acts; repeats and the matching key-up are still consumed, so
        // they go no further.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                showForTimeout(defaultShowTimeout);
                if (playPauseButton != null) {
                    playPauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayPauseImage();
                showForTimeout(defaultShowTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseImage();
                showForTimeout(defaultShowTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys go through untouched and do not reset the hide timer.
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key keeps the controller visible for another default timeout before normal
        // dispatch.
        showForTimeout(defaultShowTimeout);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every touch on the controller or its children restarts the hide timer.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        showForTimeout(defaultShowTimeout);
        return super.dispatchTouchEvent(event);
    }

    public View getGoProButton() {
        return goProButton;
    }

    @Override
    public void onFinishInflate() {
        // rootView is set only by createView, so this runs setupControls only when the layout was
        // already built that way.
        if (rootView != null) {
            setupControls(rootView);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches on the controller's own background, so they do not reach the views
        // under it.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showForTimeout(defaultShowTimeout);
        return false;
    }

    /**
     * Does nothing without an anchor, leaving isShowing as it was; a view that is not attached
     * only logs a warning.
     */
    public void hide() {
        if (anchorView == null) {
            return;
        }

        try {
            anchorView.removeView(this);
            // Ends the progress loop together with the removal.
            uiHandler.removeMessages(MSG_SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        isShowing = false;
    }

    /**
     * Each call drops the current children and inflates and wires a new layout, replacing every
     * button field. A null anchor leaves the view empty, and later show and hide do nothing.
     */
    public void setAnchorView(ViewGroup view) {
        anchorView = view;

        removeAllViews();
        if (view != null) {
            addView(createView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Takes a View visibility constant; it is stored so that it also applies after a re-inflation.
     */
    public void setApp0Visibility(int vis) {
        firstAppVisibility = vis;
        if (firstAppButton != null) {
            firstAppButton.setVisibility(vis);
        }
    }

    public void setApp1Visibility(int vis) {
        secondAppVisibility = vis;
        if (secondAppButton != null) {
            secondAppButton.setVisibility(vis);
        }
    }

    public void setDefaultShowTimeout(int defaultTimeout) {
        this.defaultShowTimeout = defaultTimeout;
    }

    /**
     * Changes the play/pause, rewind, fast-forward, app buttons and progress bar. Previous, next,
     * step and more are left as they are. The pause state check afterwards can disable play/pause
     * again.
     */
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setEnabled(enabled);
        }
        if (firstAppButton != null) {
            firstAppButton.setEnabled(enabled);
        }
        if (secondAppButton != null) {
            secondAppButton.setEnabled(enabled);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        updatePauseButtonState();
        super.setEnabled(enabled);
    }

    /**
     * A null player is allowed; the icon update then returns early.
     */
    public void setMediaPlayer(PlayerControl player) {
        mediaPlayer = player;
        updatePlayPauseImage();
    }

    /**
     * Toggles only when the state differs, reusing the click listener so the panel and the more
     * button stay in step.
     */
    public void setMoreOpened(boolean val) {
        if (isMoreOpen() != val)
            moreClickListener.onClick(moreButton);
    }

    public boolean isMoreOpen() {
        return moreView != null && moreView.getVisibility() == VISIBLE;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Inflates with no parent, so the caller decides the layout params; setAnchorView adds the
     * result filling the view.
     */
    protected View createView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.player_controller, null);
        setupControls(rootView);

        return rootView;
    }

    /**
     * Constructor for use from code; the layout is built later by setAnchorView.
     */
    public PlayerControllerView(Context context) {
        super(context);
        this.context = context;
        Log.i("PlayerControllerView", "PlayerControllerView");
    }

    public void show() {
        showForTimeout(defaultShowTimeout);
    }

    /**
     * A timeout of 0 keeps the controller visible until hide or a later call with a nonzero
     * timeout.
     */
    public void showForTimeout(int timeout) {
        // Attaches only once: the first call refreshes the progress and the pause state, then adds
        // the view to the bottom of the anchor at full width.
        if (!isShowing && anchorView != null) {
            updateProgress();
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }
            updatePauseButtonState();
            FrameLayout.LayoutParams tipLpms = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            anchorView.addView(this, tipLpms);
            isShowing = true;
        }

        updatePlayPauseImage();

        // cause the progress bar to be updated even if isShowing was already
        // true
        uiHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        // Clears any pending fade-out first, so the timer is counted from this call. The message
        // obtained just before is not queued yet, so it is not removed.
        Message msg = uiHandler.obtainMessage(MSG_FADE_OUT);
        uiHandler.removeMessages(MSG_FADE_OUT);
        if (timeout != 0) {
            uiHandler.sendMessageDelayed(msg, timeout);
        }
    }

}
