/*
 * Stand-in for ijkplayer's IMediaPlayer, which no registry here serves: only the listener
 * interfaces and constants the app calls. The app plays through android.media.MediaPlayer
 * (view.MyVideoView), so the constants take MediaPlayer's values.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
	int MEDIA_INFO_BUFFERING_START = 701;
	int MEDIA_INFO_BUFFERING_END = 702;

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}
}
