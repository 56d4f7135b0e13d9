/*
 * Plays one remote or local media file full screen through a MediaPlayer drawn on a SurfaceView,
 * with a seek bar, play/pause button and title that slide away after ten seconds. onCreate reads
 * the file and mime type, onResume wires the views and starts a 100 ms progress loop, and the
 * first surfaceCreated builds and prepares the player on a background thread, which then posts the
 * start back to the UI thread. The player, killTracker and playbackError are shared between that
 * thread, the UI thread and the player callbacks. onPause releases the player and finishes, so
 * each visit to the screen is its last.
 */
package it.minnow.foldr.screens.streaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastStreamingClient;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.DurationFormatter;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.io.File;

public class MediaStreamingActivity extends Activity {
    /**
     * Assigned on the buffer thread in createMediaPlayer and set back to null by
     * releaseMediaPlayer; surfaceCreated uses null to tell a first creation from a reattach after
     * rotation.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Checked by FoldrFile.isStreamingAudioType to decide whether the audio placeholder view is
     * shown.
     */
    private String mimeType;
    private File localFileToStream;
    /**
     * When both this and localFileToStream are set, the remote file wins, both for the title and
     * for the player source.
     */
    private FoldrFile foldrFileToStream;

    /**
     * Set once by releaseMediaPlayer and never cleared. It stops the progress tracker loop, the
     * completion handler and the posted start from touching a released player.
     */
    private boolean killTracker = false;
    /**
     * Created on the thread that constructs the activity, so work posted here from the buffer
     * thread or the error path runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private SeekBar seekBar;
    private ProgressBar busyIndicator;
    private TextView titleTextView, playTimeTextView, remainTimeTextView, playButton, audioView;
    /**
     * Icon strings swapped into playButton: pauseText while playing, playText while paused.
     */
    private String playText, pauseText;
    /**
     * playbackError lets only the first error raise a dialog; showingMediaControls records the
     * last slide state so repeated calls don't animate again.
     */
    private boolean playbackError, showingMediaControls;
    private RelativeLayout mediaControlsSection;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private DurationFormatter durationFormatter;

    /**
     * The pending auto-hide task, kept so that a later show or hide can cancel it before it fires.
     */
    private Runnable mediaControlsRunnable;

    /**
     * Milliseconds of tracker ticks spent playing at position 0, added 100 per tick and reset only
     * by startMediaPlayer.
     */
    private int playbackWithoutProgressTime;
    /**
     * Stall limit in ms; the counter must exceed it, so the error fires on the 101st zero tick, at
     * 10,100 ms.
     */
    private static final int PlaybackTimeout = 10_000;

    /**
     * Delay in ms before visible controls hide themselves; each show restarts it.
     */
    private static final int AutoHideMediaControlsPeriod = 10_000;

    /*********************************************************************************
     ********************************** LIFE-CYCLE ***********************************
     *********************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d("Foldr", "MediaStreaming: onCreate()");

        // Make activity full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window changes have to come before setContentView below, as window features can't
        // be requested once content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Iconify.with(new FontAwesomeModule());

        // Must run before onResume, whose initialiseView puts the file's name in the title.
        retrieveFileToStream(savedInstanceState);

        // Set the UI content
        setContentView(R.layout.stream_media_screen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.d("Foldr", "MediaStreaming: onConfigurationChanged()");

        // Reached only for changes the activity handles itself; the activity and its player are
        // kept, so the layout is inflated again and every view reference and listener is rebound
        // to it.
        setContentView(R.layout.stream_media_screen);

        initialiseView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d("Foldr", "MediaStreaming: onResume()");

        initialiseView();

        // Start the video progress tracker
        startTrackingVideoProgress();
    }

    @Override
    protected void onPause() {
        Logger.d("Foldr", "MediaStreaming: onPause()");

        super.onPause();

        // Release comes before finish so killTracker is set: the tracker loop stops at its next
        // tick and a start still queued by the buffer thread releases its player instead of
        // playing.
        releaseMediaPlayer();

        // Exit the activity when it's 'paused'
        finish();
    }

    /*********************************************************************************
     ************************************** VIEWS ************************************
     *********************************************************************************/

    private void initialiseView() {
        // Get the references to the UI elements
        playText = getString(R.string.fa_play);
        // Runs from both onResume and onConfigurationChanged, so each call looks up the views of
        // the current layout and rebinds every listener.
        pauseText = getString(R.string.fa_pause);
        audioView = (TextView) findViewById(R.id.stream_media_screen_audio_view);
        busyIndicator = (ProgressBar) findViewById(R.id.stream_media_screen_progress_bar);
        playTimeTextView = (TextView) findViewById(R.id.stream_media_screen_time);
        remainTimeTextView = (TextView) findViewById(R.id.stream_media_screen_remaining);
        mediaControlsSection = (RelativeLayout) findViewById(R.id.stream_media_screen_controls);
        titleTextView = (TextView) findViewById(R.id.stream_media_screen_title);
        titleTextView.setText(getStreamingFileName());

        setupSurfaceView();
        setupPlayButton();
        setupSeekBar();
        // Starts with controls hidden; on the first call showingMediaControls is already false, so
        // only the timer is cleared, while after a rotation with controls showing they slide away.
        showMediaPlayerControls(false);
    }

    private String getStreamingFileName() {
        // Prefers the remote file's name; the WHOOPS string appears only when neither source was
        // given.
        if (foldrFileToStream != null)
            return foldrFileToStream.getName();
        if (localFileToStream != null)
            return localFileToStream.getName();

        // this shouldn't happen
        return getString(R.string.WHOOPS);
    }

    private void toggleMediaControls() {
        boolean showControls = !showingMediaControls;
        showMediaPlayerControls(showControls);
    }

    /**
     * Slides the title and controls in or out only when the state actually changes, and re-arms
     * the auto-hide timer on every show, so each touch keeps them up another ten seconds. Removing
     * the old runnable first keeps at most one hide pending.
     */
    private void showMediaPlayerControls(boolean show) {
        // always clear any auto-hide runnable
        uiHandler.removeCallbacks(mediaControlsRunnable);

        if (show != showingMediaControls) {
            Logger.d("Foldr", "MediaControls: changing state to: " + show);

            showingMediaControls = show;

            ViewUtils.slideUp(titleTextView, show);
            ViewUtils.slideDown(mediaControlsSection, show);
        }

        if (show) {
            mediaControlsRunnable = new Runnable() {
                public void run() {
                    Logger.d("Foldr", "MediaControls: auto-hide controls...");

                    showMediaPlayerControls(false);
                }
            };

            uiHandler.postDelayed(mediaControlsRunnable, AutoHideMediaControlsPeriod);
        }
    }

    /**
     * Saved state takes priority over the intent, with the same three keys in both; a missing
     * local path leaves localFileToStream null.
     */
    private void retrieveFileToStream(Bundle savedInstanceState) {
        // Get the file wrapper and mime-type from the calling activity
        String localFileToStreamPath;

        if (savedInstanceState != null) {
            foldrFileToStream = savedInstanceState.getParcelable("file");
            localFileToStreamPath = savedInstanceState.getString("local_file");
            mimeType = savedInstanceState.getString("mime_type");
        } else {
            Intent intent = this.getIntent();
            foldrFileToStream = intent.getParcelableExtra("file");
            localFileToStreamPath = intent.getStringExtra("local_file");
            mimeType = intent.getStringExtra("mime_type");
        }

        if (localFileToStreamPath != null)
            localFileToStream = new File(localFileToStreamPath);
    }

    /**
     * Binds the surface and its lifecycle: taps toggle the controls, and the player follows the
     * surface, being created, reattached or paused with it.
     */
    private void setupSurfaceView() {
        // Initialise the video view
        surfaceView = (SurfaceView) findViewById(R.id.stream_media_screen_view);
        surfaceHolder = surfaceView.getHolder();

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMediaControls();
            }
        });

        // media player should already be running if we were playing media when screen rotated
        if (mediaPlayer != null) {
            // A player that already exists has finished preparing, so the spinner goes and the
            // controls return at once instead of waiting for startMediaPlayer.
            busyIndicator.setVisibility(View.GONE);
            mediaControlsSection.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
        }

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder sh) {
                Logger.d("Foldr", "StreamScreen: surfaceChanged()");

                // If the media player is null, then this is the first time the surface view was
                // created; otherwise an existing player is reattached to the new surface
                if (mediaPlayer == null) {
                    createMediaPlayer();
                } else {
                    // The reattach path rebuilds the formatter and points the player at the new
                    // holder, since the old surface was destroyed, then resumes the playback that
                    // surfaceDestroyed paused.
                    durationFormatter = new DurationFormatter(mediaPlayer.getDuration());
                    mediaPlayer.setDisplay(surfaceHolder);
                    startMediaPlayer();
                    updateAudioView();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder sh, int format, int w, int h) {
                Logger.d("Foldr", "StreamScreen: surfaceChanged()");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder sh) {
                Logger.d("Foldr", "StreamScreen: surfaceDestroyed()");
                // Pausing stops the player from rendering into a surface that is gone;
                // surfaceCreated starts it again.
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        });
    }

    /**
     * Shows an icon placeholder only for audio mime types, since an audio stream leaves the
     * surface blank.
     */
    private void updateAudioView() {
        // hide text box if the stream is for video
        if (FoldrFile.isStreamingAudioType(mimeType)) {
            Iconify.addIcons(audioView);
            audioView.setVisibility(View.VISIBLE);
        } else {
            audioView.setVisibility(View.GONE);
        }
    }

    private void setupPlayButton() {
        playButton = (TextView) findViewById(R.id.stream_media_screen_play);
        Iconify.addIcons(playButton);

        // Toggles on the player's own isPlaying state, so the button stays right after a
        // completion or a stall pause.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If it is playing...
                if (mediaPlayer.isPlaying()) {
                    pauseMediaPlayer();
                } else {
                    startMediaPlayer();
                }
            }
        });
    }

    private void setupSeekBar() {
        // Initialise the seek bar
        seekBar = (SeekBar) findViewById(R.id.stream_media_screen_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Fires for both tracker updates and user drags; only drags (fromUser) seek, so the
            // tracker's setProgress never feeds back into seekTo.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position minus duration, so negative: at 30,000 ms of a 90,000 ms file it is
                // -60,000, handed to formatTime as is.
                int remaining = progress - mediaPlayer.getDuration();

                playTimeTextView.setText(durationFormatter.formatTime(progress));
                remainTimeTextView.setText(durationFormatter.formatTime(remaining));

                // A drag also re-arms the auto-hide timer so the controls stay up while seeking.
                if (fromUser) {
                    showMediaPlayerControls(true);
                    mediaPlayer.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                showMediaPlayerControls(true);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                showMediaPlayerControls(true);
            }
        });
    }

    /*********************************************************************************
     ************************************* PLAYER ************************************
     *********************************************************************************/

    private void createMediaPlayer() {
        // prepare() blocks until the stream is ready, so building and preparing run on a new
        // thread and only the UI work is posted back through uiHandler.
        Logger.d("Foldr", "Creating media player");

        // Start buffering on new thread
        Thread bufferThread = new Thread(new Runnable() {
            public void run() {
                try {

                    // Same source choice as the title: the remote file if present, else the local
                    // one.
                    if (foldrFileToStream != null) {
                        // Create the streaming media player
                        mediaPlayer = FastStreamingClient.streamingMediaPlayer(MediaStreamingActivity.this, foldrFileToStream);
                    } else {
                        // Create the streaming media player
                        mediaPlayer = FastStreamingClient.streamingMediaPlayer(MediaStreamingActivity.this, localFileToStream);
                    }

                    // Select the 'music' channel so that the volume keys adjust the music volume
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // The stream type above, the display and the listeners are all set before
                    // prepare, so errors, info and size events raised while preparing reach the
                    // listeners below.
                    mediaPlayer.setDisplay(surfaceHolder);

                    setupMediaPlayerListeners();

                    mediaPlayer.prepare();

                    // Duration is known only after prepare, so the formatter used by the seek bar
                    // labels is built here.
                    durationFormatter = new DurationFormatter(mediaPlayer.getDuration());

                    // Start playback on the UI thread; if the screen was left meanwhile, release
                    // the player instead, as onPause may have run before it was made.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (killTracker) {
                                releaseMediaPlayer();
                                return;
                            }
                            startMediaPlayer();
                            updateAudioView();
                        }
                    });

                } catch (Exception e) {
                    // Any failure in creating or preparing, including a null player, ends in the
                    // one-time error dialog, logged with codes -1 and -1.
                    showMediaPlayerError(e, -1, -1);
                }
            }
        });

        bufferThread.start();
    }

    /**
     * Needs mediaPlayer assigned and the views bound, since the callbacks touch seekBar,
     * surfaceView and busyIndicator.
     */
    private void setupMediaPlayerListeners() {

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Skipped once released, as a completion may arrive after onPause; otherwise the
                // player is paused, which shows the play icon, and it and the seek bar are rewound
                // to the start.
                if (!killTracker) {
                    pauseMediaPlayer();

                    // Rewind to the beginning
                    mediaPlayer.seekTo(0);

                    seekBar.setProgress(0);
                }
            }
        });

        // This listener allows us to change the size of the video to match that of the
        // dimensions provided by the media player
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // An audio stream has no picture and reports 0 x 0; the surface then keeps its
                // size, so a tap on it still toggles the controls.
                if (width == 0 || height == 0)
                    return;

                Integer screenWidth = surfaceView.getWidth();
                Integer screenHeight = surfaceView.getHeight();

                // Fits the video inside the surface's current size with its aspect ratio kept:
                // 1920 x 1080 (1.78) in a 1080 x 1920 surface (0.56) is wider, so it becomes 1080
                // x 607; 640 x 480 (1.33) in 2000 x 1000 (2.0) becomes 1333 x 1000.
                float videoProportion = (float) width / (float) height;
                float screenProportion = (float) screenWidth / (float) screenHeight;

                ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) ((float) screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * (float) screenHeight);
                    lp.height = screenHeight;
                }

                Logger.d("Foldr", "Resized video (" + lp.width + " x " + lp.height + ")");

                surfaceView.setLayoutParams(lp);
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    // The spinner tracks network stalls: shown when buffering starts, hidden when
                    // it ends.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Logger.d("Foldr", "Buffering Start");
                        busyIndicator.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Logger.d("Foldr", "Buffering End");
                        busyIndicator.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showMediaPlayerError(null, what, extra);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    /**
     * Can be called from the buffer thread, the player's error callback or the tracker; it logs
     * every call but shows a single dialog.
     */
    private void showMediaPlayerError(Exception e, int what, int extra) {
        Logger.e("Foldr", "Media player error. Code:" + what + " extra:" + extra, e);

        if (playbackError) {
            return;
        } else {
            playbackError = true;
        }

        // Posted because the dialog and views must be touched on the UI thread.
        uiHandler.post(new Runnable() {
            public void run() {
                busyIndicator.setVisibility(View.GONE);
                AlertDialog dialog = DialogUtils.showError(MediaStreamingActivity.this, getString(R.string.WHOOPS), getString(R.string.ERROR_GENERIC), null);
                // Closing the dialog finishes the activity; if DialogUtils returns no dialog, the
                // activity stays open.
                if (dialog != null)
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
            }
        });
    }

    /**
     * Used for the first start, after a reattach and from the play button; it resets the stall
     * counter so each start gets a fresh ten seconds, reveals the controls and shows the pause
     * icon.
     */
    private void startMediaPlayer() {
        Logger.d("Foldr", "Starting media player");

        playbackWithoutProgressTime = 0;

        busyIndicator.setVisibility(View.GONE);
        mediaControlsSection.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.VISIBLE);

        mediaPlayer.start();
        playButton.setText(pauseText);
        // addIcons is reapplied after each setText so the new icon string is drawn as a glyph.
        Iconify.addIcons(playButton);
        showMediaPlayerControls(true);
    }

    private void pauseMediaPlayer() {
        Logger.d("Foldr", "Pausing media player");

        mediaPlayer.pause();
        playButton.setText(playText);
        Iconify.addIcons(playButton);
        showMediaPlayerControls(true);
    }

    private void releaseMediaPlayer() {
        Logger.d("Foldr", "Releasing media player");

        // Set even when no player exists yet, so a player the buffer thread finishes later is
        // released by the posted start instead of played.
        killTracker = true;

        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field makes the later null checks in the tracker and surface callbacks
            // skip the released player.
            mediaPlayer = null;
        }
    }

    /*********************************************************************************
     ************************************ THREADING **********************************
     *********************************************************************************/

    private void startTrackingVideoProgress() {
        // First tick comes 100 ms after onResume; the runnable then reposts itself.
        Logger.d("Foldr", "Starting Progress Tracking Thread");

        // Set up the runnable to run after 100 ms to track the video progress
        uiHandler.postDelayed(progressTracker, 100);
    }

    // This tracker checks the media players current position and updates the UI controls accordingly.
    // If the position stays at zero for more than 10 seconds of playback, the player is stopped and an error is shown
    private final Runnable progressTracker = new Runnable() {
        public void run() {

            // Returning without reposting is what ends the loop after release.
            if (killTracker)
                return;

            // If the mediaplayer object exists...
            if (mediaPlayer != null) {
                // ...and if the media player is playing...
                if (mediaPlayer.isPlaying()) {
                    // Get the current player position
                    int playerPosition = mediaPlayer.getCurrentPosition();

                    // Trap for stuck media player
                    if (playerPosition == 0) {
                        // Each tick at position 0 while playing adds 100 ms; ticks at other
                        // positions add nothing and do not reset it.
                        playbackWithoutProgressTime += 100;

                        if (playbackWithoutProgressTime > PlaybackTimeout) {
                            Logger.e("Foldr", "Media Player playback has not progress; throwing error");
                            pauseMediaPlayer();
                            showMediaPlayerError(null, -1, -1);
                            // No repost here, so the tracker stops for good once a stall error is
                            // raised.
                            return;
                        }
                    }

                    // Set the seekbar to match that of the player
                    seekBar.setMax(mediaPlayer.getDuration());
                    // Max is refreshed from getDuration on every tick, and this setProgress
                    // reaches the listener with fromUser false, so it only updates the time
                    // labels.
                    seekBar.setProgress(playerPosition);
                }
            }

            // Wait for 100ms before running again
            uiHandler.postDelayed(this, 100);
        }
    };

}
