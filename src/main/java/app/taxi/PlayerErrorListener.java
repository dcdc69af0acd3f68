/*
 * Ignores its SoundPlayTask; returning false reports each error unhandled, so MediaPlayer then
 * calls its completion listener.
 */
package app.taxi;

import android.media.MediaPlayer;

public class PlayerErrorListener implements MediaPlayer.OnErrorListener {

	public PlayerErrorListener(SoundPlayTask player) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

}
