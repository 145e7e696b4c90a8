/*
 * Wraps an Android MediaPlayer in a SurfaceView and passes its events to IMediaPlayer listeners,
 * with this view given as the player. setVideoURI throws away any earlier player, builds a new one
 * and prepares it asynchronously. start, pause and isPlaying act only after the prepared callback
 * has set mIsPrepared. The surface callbacks attach or detach the display whenever the surface and
 * the player exist together, so either one may come first.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放控件：len大于0时播放本地文件中offset起len长的片段，否则播放uri
 */
public class MyVideoView extends SurfaceView implements SurfaceHolder.Callback, IMediaPlayer {
	private static final String TAG = MyVideoView.class.getSimpleName();

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * True only between the prepared callback and the next error, reset or stop; it guards calls
	 * that MediaPlayer rejects before preparation.
	 */
	private boolean mIsPrepared = false;

	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnErrorListener mOnErrorListener;
	private IMediaPlayer.OnInfoListener mOnInfoListener;

	public MyVideoView(Context context) {
		this(context, null);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setVideoURI(Uri uri, long offset, long len) {
		// Releasing the old player first means events from an earlier source never reach the
		// listeners for the new one.
		stopPlayback();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mIsPrepared = true;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(MyVideoView.this);
				}
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(MyVideoView.this);
				}
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mIsPrepared = false;
				// Returning false when no listener handles the error lets MediaPlayer go on to
				// call the completion callback.
				return mOnErrorListener != null && mOnErrorListener.onError(MyVideoView.this, what, extra);
			}
		});
		mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return mOnInfoListener != null && mOnInfoListener.onInfo(MyVideoView.this, what, extra);
			}
		});
		try {
			// Example: offset 1000 and len 5000 play bytes 1000 to 5999 of the file at the URI's
			// path; a len of 0 or less hands the URI itself to MediaPlayer.
			if (len > 0) {
				FileInputStream fis = new FileInputStream(uri.getPath());
				try {
					mMediaPlayer.setDataSource(fis.getFD(), offset, len);
				} finally {
					// The descriptor can be closed once setDataSource returns, because MediaPlayer
					// keeps its own copy.
					fis.close();
				}
			} else {
				mMediaPlayer.setDataSource(getContext(), uri);
			}
			// If the surface does not exist yet, surfaceCreated attaches it later.
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "open " + uri + ":" + e);
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	public void start() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			// stop is called only on a prepared player, because MediaPlayer does not accept it in
			// earlier states.
			if (mIsPrepared) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsPrepared = false;
		}
	}

	public void reset() {
		if (mMediaPlayer != null) {
			// Keeps the player object but returns it to its idle state, so start does nothing
			// until setVideoURI runs again.
			mMediaPlayer.reset();
			mIsPrepared = false;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}
}
