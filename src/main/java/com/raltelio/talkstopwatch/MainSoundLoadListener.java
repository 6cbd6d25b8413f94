package com.raltelio.talkstopwatch;

import android.media.SoundPool;

/**
 * Marks the activity's sound as ready when SoundPool reports that a load has finished.
 */
class MainSoundLoadListener implements SoundPool.OnLoadCompleteListener {
	final MainActivity activity;

	MainSoundLoadListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onLoadComplete(SoundPool spool, int sampleId, int status) {
		// サウンドのロードが完了したらOKを立てる
		if (status == 0) {
			// Status 0 means the load succeeded; any other status leaves soundLoaded unchanged.
			activity.soundLoaded = 1;
		}
	}
}
