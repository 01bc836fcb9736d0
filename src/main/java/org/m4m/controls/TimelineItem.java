/*
 * A compound layout that previews a video in a VideoView, with a RangeSelector whose 0..100 window
 * is mapped onto the source duration in microseconds. That mapping gives the segment start and
 * end, which are shown as text and reported through SegmentListener. setMediaFileNamehttp loads a
 * source and sizes the window to cover at most maxClipSeconds. A drag goes through onDown, which
 * stops progress updates, then onPositionChanged, which mutes and seeks, then onUp, which plays
 * and restores volume. progressUpdater polls playback to move the play marker and pause near the
 * segment end. A Handler must be set through setHandler before any playback starts.
 */
package org.m4m.controls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

import org.m4m.android.R;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.MediaFileInfo;

public class TimelineItem extends RelativeLayout implements org.m4m.controls.RangeSelector.EventsListener {

    /**
     * Cap on the window's length in seconds; it is static, so it is shared by every instance.
     */
    public static int maxClipSeconds = 12;

    private TextView fromTimeView;
    private TextView toTimeView;
    private TextView allTimeView;
    private ImageView playButton;
    private VideoView videoView;
    private TextView endTimeView;
    private RangeSelector rangeSelector;
    private MediaFileInfo source;
    private Context context;
    private static final String OUTPUT_TAG = "MediaForMobile_output";
    private String mediaFileName = null;
    ProgressBar loadingBar;
    private SegmentListener segmentListener;
    int selectedPosition = 0;
    /**
     * Source duration in microseconds, 0 while no file is loaded; every percent conversion scales
     * it.
     */
    private long durationUs;
    /**
     * Last seek target; updateSegment and the play button store it in milliseconds, the unit
     * VideoView.seekTo takes.
     */
    private long seekPosition;
    AudioManager audioManager;
    MediaPlayer mediaPlayer;

    /**
     * Music-stream volume captured at construction and again at each drag start; setVolume(false)
     * restores it.
     */
    private int savedVolume;

    public interface SegmentListener {
        void onFromChanged(long value);

        void onToChanged(long value);
    }

    public TimelineItem(Context context) {
        super(context);
        this.context = context;
        init(null, 0);
    }

    public TimelineItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs, 0);
    }

    public TimelineItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs, defStyle);
    }

    public void setEventsListener(SegmentListener segmentListener) {
        this.segmentListener = segmentListener;
    }

    /**
     * The result is in microseconds.
     */
    public long getSegmentFrom() {
        return percentToDuration(rangeSelector.getStartPosition());
    }

    /**
     * Also in microseconds: (start + window width) percent of the duration.
     */
    public long getSegmentTo() {
        return percentToDuration(rangeSelector.getEndPosition());
    }

    public String getMediaFileName() {
        return mediaFileName;
    }

    public org.m4m.Uri getUri() {
        return source.getUri();
    }

    /**
     * TimeUnit.convert truncates, so 59.9 s reports 59.
     */
    public long getMediaFileDurationInSec() {
        return TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
    }

    public void setMediaFileNamehttp(String mediaFileName, MediaFileInfo mediaSource) {
        // A null name hides the selector, the end-time label and the video.
        int viewStatus =  mediaFileName == null ? View.INVISIBLE :  View.VISIBLE;
        rangeSelector.setVisibility(viewStatus);
        endTimeView.setVisibility(viewStatus);
        videoView.setVisibility(viewStatus);

        if (mediaFileName == null) {
            this.mediaFileName = null;
            this.durationUs = 0;
            this.seekPosition = 0;
            this.postInvalidate();
        } else {
            this.playButton.setVisibility(View.INVISIBLE);
            this.mediaFileName = mediaFileName;
            source = mediaSource;
            durationUs = source.getDurationInMicroSec();
            seekPosition = durationUs /2 ;

            // Set video URI
            if(mediaFileName.contains("http:") || mediaFileName.contains("https:"))
                videoView.setVideoURI(Uri.parse(mediaFileName));
            else
                videoView.setVideoURI(Uri.parse("file://"+mediaFileName));
            String videoDuration = TimeFormat.format(durationUs / 1000);

            // Longer sources get a window of maxClipSeconds*100/sec percent, truncated. With a 60
            // s source and a cap of 12, the window is 20, which is 12 s; shorter sources get the
            // full 100.
            long sec = TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
            if(maxClipSeconds < sec )
                rangeSelector.setMoveIconWidth(  (int)(maxClipSeconds*100/sec) );
            else
                rangeSelector.setMoveIconWidth(  100);


            endTimeView.setText(videoDuration);

            rangeSelector.setStartPosition(0);
            rangeSelector.setEndPosition(100);
            // updateSegment seeks the video and refreshes the start and stop labels.
            updateSegment(selectedPosition);
        }
    }


    /**
     * Schedules progressUpdater; the play button, a touch on the video, onDown and onUp all
     * dereference it.
     */
    Handler handler;
    
    public void setHandler(Handler handler) {
		this.handler = handler;
	}

    /**
     * While the video plays, it reposts itself on the VideoView every 400 ms. After playback
     * stops, one more run shows the play button and moves the marker to the segment end.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            if (videoView.isPlaying()) {
                videoView.postDelayed(progressUpdater, 400);
                // Milliseconds*100000 divided by microseconds gives percent. For example, 30000 ms of
                // a 60 s source gives 50.
                long position = videoView.getCurrentPosition() * 100000L / durationUs;
                rangeSelector.updatePlayback(true, (int) position);
                // percentToDuration gives microseconds; dividing by 1000 gives the milliseconds
                // TimeFormat expects.
                allTimeView.setText("" + String.format("%s",  TimeFormat.format(percentToDuration((int)position) / 1000)));
                playButton.setVisibility(View.INVISIBLE);

                // Pauses once the position is no more than 2 ms before the segment end. With the
                // end at 20000 ms, position 19998 gives -2, which is not below -2, so it pauses.
                boolean timeToPause =  videoView.getCurrentPosition() - getSegmentTo() / 1000 < -2 ? false : true;
                
                if(timeToPause){
                    videoView.pause();
                }
                Logger.verbose(videoView.getCurrentPosition() + "--33333--"+videoView.getDuration() + "---"+ getSegmentTo()/1000  + "----"+durationUs+"---"+videoView.getBufferPercentage());
            } else if (durationUs != 0) {
                // Segment end as a percent; an end at 30 s of a 60 s source gives 50.
                long position = (getSegmentTo() * 100L / durationUs) ;
                rangeSelector.updatePlayback(false, (int) position);
                playButton.setVisibility(View.VISIBLE);
                Logger.verbose(videoView.getCurrentPosition() + "----"+videoView.getDuration() + "---"+ getSegmentTo()/1000);
            }
        }
    };

    private void init(AttributeSet attrs, int defStyle) {
        audioManager =     (AudioManager)getContext().getSystemService( Context.AUDIO_SERVICE );
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated children to this layout, so the findViewById calls
        // below find them.
        inflater.inflate(R.layout.timeline_item, this, true);
        loadingBar = ((ProgressBar) findViewById(R.id.loadingImageView));
        // Stays visible until onPrepared hides it.
        loadingBar.setVisibility( View.VISIBLE );

        videoView = (VideoView) findViewById(R.id.thumbinail);

        playButton = (ImageView) findViewById(R.id.play_target_video);
        playButton.setVisibility(View.INVISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long from = getSegmentFrom();
                // This holds milliseconds, the unit VideoView.seekTo takes.
                seekPosition = from / 1000;
                videoView.seekTo((int) seekPosition);
                videoView.start();
                // handler must be set through setHandler before the play button or a drag is
                // used.
                handler.postDelayed(progressUpdater, 500);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared, updateSegment runs again so the preview shows the selected
                // position.
                loadingBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                updateSegment(selectedPosition);
                Logger.verbose("-----setOnPreparedListener");
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, int what, int extra) {
                loadingBar.setVisibility( View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);

                Logger.verbose("-----setOnErrorListener");
                // Returning false leaves VideoView's own error handling in effect.
                return false;
            }
        });
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.verbose("-----OnCompletionListener");
			}
		});
        
        videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch toggles between playing and paused. Returning false leaves the event
				// unconsumed.
				if(videoView.isPlaying())
				{
					playButton.setVisibility(View.VISIBLE);
					videoView.pause();
					handler.removeCallbacks(progressUpdater);
				} else {
					playButton.setVisibility(View.INVISIBLE);
					videoView.start();
	                handler.postDelayed(progressUpdater, 400);
				}
				return false;
			}
		});
        
        // Buffering info is handled only from API 17 on; buffering start and end show and hide the
        // loading bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        loadingBar.setVisibility(View.VISIBLE);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            });
        }
        
        rangeSelector = (RangeSelector) findViewById(R.id.segment);
        rangeSelector.setEventsListener(this);

        endTimeView = (TextView) findViewById(R.id.endTime);
        fromTimeView = (TextView) findViewById(R.id.fromTime);
        allTimeView = (TextView) findViewById(R.id.allTime);
        toTimeView = (TextView) findViewById(R.id.toTime);

        // Starts with an empty source, so the item begins in the hidden, no-file state.
        source = new MediaFileInfo(new AndroidMediaObjectFactory(context));
        setMediaFileNamehttp(null, source);
    }
    
    
    /**
     * Changes the device-wide music stream volume; flags 0 means no volume UI is shown.
     */
    public void setVolume(boolean mute){
        if(mute)
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        else
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }
    
    public void stopPlayback(){
    	videoView.stopPlayback();
    }
    
    public void pausePlayback(){
        if(videoView.isPlaying())
  		   videoView.pause();
    }

    @Override
    public void onPositionChanged(int value) {
        // Mutes while dragging, then reports the new start and end in microseconds and seeks the
        // preview to the start.
        setVolume(true);

        selectedPosition = value;
        if (segmentListener != null) {
            segmentListener.onFromChanged(getSegmentFrom());
        }
        if (segmentListener != null) {
            segmentListener.onToChanged(getSegmentTo());
        }

        updateSegment(selectedPosition);
    }

    @Override
    public void onDown(int from) {
        // Removes progressUpdater from both queues, because the play paths post it on handler and
        // it reposts itself on videoView.
        handler.removeCallbacks(progressUpdater);
        videoView.removeCallbacks(progressUpdater);
        playButton.setVisibility(View.VISIBLE);
        // Captures the current volume before the drag mutes it, so onUp can restore it.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onUp(int to) {
        playButton.setVisibility(View.INVISIBLE);
        // Playback resumes from wherever the last updateSegment seek left the video.
        videoView.start();
        handler.postDelayed(progressUpdater, 500);
        setVolume(false);

    }


    Runnable positionUpdater = new Runnable() {
        public void run() {
            updateSegment(selectedPosition);
        }
    };

    public void updateSegment(int selectedPosition) {

        // Percent to microseconds, then to milliseconds. On a 60 s source, 25 gives 15000 ms.
        seekPosition = percentToDuration(selectedPosition) / 1000;
        videoView.pause();
        videoView.start();
        videoView.pause();
        videoView.seekTo((int) seekPosition);
        fromTimeView.setText("" + String.format(context.getString(R.string.start) + " = %s", TimeFormat.format(getSegmentFrom() / 1000)));
        toTimeView.setText("" + String.format(context.getString(R.string.stop) + " = %s ",   TimeFormat.format(getSegmentTo() / 1000)));
    }

    private long percentToDuration(int percent) {
        // Result in microseconds; a 60,000,000 us source at 25 gives 15,000,000.
        return (durationUs * percent) / 100;
    }
}
