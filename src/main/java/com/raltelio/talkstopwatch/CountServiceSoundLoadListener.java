package com.raltelio.talkstopwatch;

import android.media.SoundPool;

class CountServiceSoundLoadListener implements SoundPool.OnLoadCompleteListener {
	final countService service;

	CountServiceSoundLoadListener(countService service) {
		this.service = service;
	}

	public void onLoadComplete(SoundPool spool, int sampleId, int status) {
		// サウンドのロードが完了したらOKを立てる
		if (status == 0) {
			// Status 0 means success; a failed load leaves soundLoaded unchanged.
			service.soundLoaded = 1;
		}
	}
}
