/*
 * Plays the first video track of a file into a Surface. A background DecodeThread feeds samples
 * from MediaExtractor into MediaCodec and holds each output frame until its presentation time is
 * due on the wall clock. open must run first: it builds the extractor and decoder, then starts the
 * thread already paused. pause and resume flip a flag under pauseLock, which the thread waits on.
 * seekTo leaves a target under seekLock, which the thread applies at the top of its loop. Events
 * travel as messages through eventHandler, so PlaybackCallback runs on the handler's thread.
 */
package org.m4m.controls;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Layer for video player. Decodes media files by MediaExtractor, MediaCodec
 * and renders into Surface. Reports duration, position and pause state
 * through PlaybackCallback.
 */
public class SurfaceDecoder {

	/**
	 * Timeout in microseconds for both dequeue calls, so each call blocks for at most 1 ms.
	 */
	private static final int DEQUEUE_TIMEOUT_US = 1000;
	private static final int MSG_DURATION = 1;
	private static final int MSG_POSITION = 2;
	private static final int MSG_RESUMED = 3;
	private static final int MSG_PAUSED = 4;

	PlaybackCallback callback;
	MediaExtractor extractor;
	MediaCodec decoder;
	Surface surface;
	int videoTrackIndex;
	ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	MediaCodec.BufferInfo bufferInfo;
	/**
	 * Ends the decode loop; the thread then releases the codec and extractor itself.
	 */
	boolean stopped;
	/**
	 * While true, the decode thread blocks in waitWhilePaused at the top of each loop pass.
	 */
	boolean paused;
	Object pauseLock;
	Thread playbackThread;
	/**
	 * A value of -1 means no seek is pending; all access goes through seekLock.
	 */
	long seekTimeMs;
	Object seekLock;
	/**
	 * Presentation time of the last output frame, in ms. The thread rebases its clock on it after
	 * a pause or seek.
	 */
	long lastPresentationMs;

	public SurfaceDecoder(Surface surface) {
		this.surface = surface;
		pauseLock = new Object();
		paused = false;
		seekLock = new Object();
		seekTimeMs = -1;
		stopped = false;
	}

	public void setCallback(PlaybackCallback callback) {
		this.callback = callback;
	}

	public void open(String videoFilePath) throws IOException {
		// Ends any earlier decode thread first; that thread releases its own codec and extractor
		// before new ones are assigned here.
		stop();
		paused = false;
		stopped = false;
		seekTimeMs = -1;
		lastPresentationMs = 0;
		
		extractor = new MediaExtractor();
		extractor.setDataSource(videoFilePath);
        if(!selectVideoTrack("video/"))
            throw new IOException("Can't open video file. Unsupported video format.");
		
		// selectVideoTrack sets decoder to null when codec creation throws IOException, but still
		// returns true, so this second check catches that case.
		if (decoder == null)
			throw new IOException(
					"Can't open video file. Unsupported video format.");

		// paused was just set false, so pause always takes effect here. The new thread blocks
		// until resume, and the callback receives onPaused.
		pause();
		playbackThread = new DecodeThread();
		playbackThread.start();
	}

	/**
	 * Waits a fixed 500 ms, then interrupts and waits for the decode thread to end. The decode
	 * thread releases the codec and extractor itself when it exits.
	 */
	public void stop() {
		stopped = true;
		if (playbackThread != null) {
			if (playbackThread.isAlive()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				playbackThread.interrupt();
				try {
					playbackThread.join();
				} catch (InterruptedException e) {
				}
			}

			playbackThread = null;
		}
	}

	public void resume() {
		// Only acts when a thread exists and playback is paused. notifyAll wakes the thread
		// waiting in waitWhilePaused.
		if (paused && playbackThread != null) {
			synchronized (pauseLock) {
				paused = false;
				pauseLock.notifyAll();
			}

			Message message = new Message();
			message.what = MSG_RESUMED;
			eventHandler.sendMessage(message);
		}
	}

	public void pause() {
		// Does not notify anyone: the thread sees the flag in its frame-pacing wait or at its next
		// waitWhilePaused.
		if (paused == false) {
			synchronized (pauseLock) {
				paused = true;
			}
			Message message = new Message();
			message.what = MSG_PAUSED;
			eventHandler.sendMessage(message);
		}
	}

	/**
	 * Only records the target; the decode thread applies it. A second call before then replaces
	 * the first.
	 */
	public void seekTo(long ms) {
		synchronized (seekLock) {
			seekTimeMs = ms;
		}
	}

	public boolean isPlaying() {
		return playbackThread != null && paused == false;
	}

	private class DecodeThread extends Thread {
		public void run() {
			decoder.start();
			inputBuffers = decoder.getInputBuffers();
			outputBuffers = decoder.getOutputBuffers();
			bufferInfo = new MediaCodec.BufferInfo();

			// startTime is the wall-clock moment that matches presentation time 0; a frame is due
			// once now - startTime reaches its time.
			long startTime = System.currentTimeMillis();
			lastPresentationMs = 0;
			long lastLogTimeMs = 0;

			boolean isEOS = false;
			while (stopped == false) {
				// After a pause, the clock is rebased so playback continues from
				// lastPresentationMs. Paused at 4000 ms and resumed at wall time T, startTime
				// becomes T - 4000.
				if (waitWhilePaused())
					startTime = System.currentTimeMillis() - lastPresentationMs;
				if (stopped)
					break;

				synchronized (seekLock) {
					if (seekTimeMs != -1) {
						// The extractor takes microseconds and lands on the nearest sync sample.
						// flush drops queued buffers, and clearing isEOS lets input feeding
						// restart after the stream had ended.
						extractor.seekTo(seekTimeMs * 1000,
								MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						decoder.flush();
						lastPresentationMs = seekTimeMs;
						startTime = System.currentTimeMillis()
								- lastPresentationMs;
						seekTimeMs = -1;
						isEOS = false;
					}
				}

				if (!isEOS) {
					int inputBufIndex = decoder
							.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
					if (inputBufIndex >= 0) {
						ByteBuffer dstBuf = inputBuffers[inputBufIndex];

						int sampleSize = extractor.readSampleData(dstBuf, 0);
						// A negative size means no more samples. End of stream is queued once until a seek.
						if (sampleSize < 0) {
							decoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEOS = true;
						} else {
							decoder.queueInputBuffer(inputBufIndex, 0,
									sampleSize, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}

				int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo,
						DEQUEUE_TIMEOUT_US);
				switch (outputBufIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					// With the buffer-array API, the cached output array must be refreshed when
					// the codec reports a change.
					outputBuffers = decoder.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:

					lastPresentationMs = (bufferInfo.presentationTimeUs / 1000);
					// currentThreadTimeMillis measures this thread's running time, so position
					// messages are spaced by at least 10 ms of the thread's own time, not of wall
					// time.
					if (SystemClock.currentThreadTimeMillis() - lastLogTimeMs > 10) {
						Message message = eventHandler.obtainMessage(
								MSG_POSITION, (Long) lastPresentationMs);
						eventHandler.sendMessage(message);
						lastLogTimeMs = SystemClock.currentThreadTimeMillis();
					}

					// Sleeps in 10 ms steps until the frame is due; a frame at 2000 ms with 1950
					// ms elapsed waits about five steps. An interrupt, a pause or a pending seek
					// ends the wait early so it takes effect without holding the frame.
					while (lastPresentationMs > System.currentTimeMillis()
							- startTime) {
						try {
							sleep(10);
						} catch (InterruptedException e) {
							break;
						}

						if (paused)
							break;
						synchronized (seekLock) {
							if (seekTimeMs != -1)
								break;
						}
					}

					// Passing true renders the buffer to the configured Surface.
					decoder.releaseOutputBuffer(outputBufIndex, true);
					break;
				}

				// Once the decoder gives out its last frame, playback pauses and rewinds to the start.
				if (isEOS && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					pause();
					seekTo(0);
				}
			}

			// Cleanup runs on this thread after the loop ends; stop waits for it with join.
			decoder.stop();
			decoder.release();
			extractor.release();
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs SurfaceDecoder, so
	 * that thread needs a Looper. open posts MSG_DURATION, so setCallback must come before open.
	 */
	final Handler eventHandler = new Handler() {
		public void handleMessage(final Message message) {
			switch (message.what) {
			case MSG_DURATION:
				// The position and duration values arrive as boxed Long objects and are read back
				// through their string form.
				String s = message.obj.toString();
				long d = new Long(s);
				callback.onDurationKnown(d);
				break;
			case MSG_POSITION:
				s = message.obj.toString();
				d = new Long(s);
				callback.onPositionChanged(false, d);
				break;
			case MSG_RESUMED:
				callback.onResumed();
				break;
			case MSG_PAUSED:
				callback.onPaused();
				break;
			}
			;
		}
	};

    /**
     * Uses the first track whose MIME type starts with the prefix. The decoder is configured to
     * render into the surface, and the duration is posted in ms. Returns false only when no track
     * matches.
     */
    private boolean selectVideoTrack(String mimePrefix) {
        int numTracks = extractor.getTrackCount();
        boolean result = false;
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimePrefix)) {
                videoTrackIndex = i;
                extractor.selectTrack(videoTrackIndex);
                try {
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format,
                            surface,
                            null, 0);

                } catch (IOException e) {
                    e.printStackTrace();
                    decoder = null;
                }

                long durationUs = format.getLong(MediaFormat.KEY_DURATION);
                Message message = eventHandler.obtainMessage(MSG_DURATION, (Long) (durationUs / 1000));
                eventHandler.sendMessage(message);
                result = true;
                break;
            }
        }
        return result;
    }
	
	/**
	 * Blocks while paused and not stopped, and reports whether it waited so the caller can rebase
	 * its clock. stop's interrupt wakes the wait, and because stopped is already true, the loop
	 * exits.
	 */
	protected boolean waitWhilePaused() {
		boolean isPaused = false;
		synchronized (pauseLock) {
			if (paused) {
				isPaused = true;
				while (paused && !stopped) {
					try {
						pauseLock.wait();
					} catch (InterruptedException exc) {
					}
				}
			}
		}
		return isPaused;
	}
	
	/**
	 * Positions and durations are in milliseconds.
	 */
	public interface PlaybackCallback {

		void onPositionChanged(final boolean skip, final long positionMs);

		void onDurationKnown(final long durationMs);

		void onResumed();

		void onPaused();
	}
}
