/*
 * Sets countstService's soundLoaded to 1 once SoundPool reports a finished load with status 0; a
 * failed load leaves it unchanged.
 */
package com.raltelio.talkstopwatch;

import android.media.SoundPool;

class CountstServiceSoundLoadListener implements SoundPool.OnLoadCompleteListener {
	final countstService service;

	CountstServiceSoundLoadListener(countstService service) {
		this.service = service;
	}

	public void onLoadComplete(SoundPool spool, int sampleId, int status) {
		// サウンドのロードが完了したらOKを立てる
		if (status == 0) {
			service.soundLoaded = 1;
		}
	}
}
