package com.raltelio.talkstopwatch;

import android.media.SoundPool;

class KeikagoSoundLoadListener implements SoundPool.OnLoadCompleteListener {

    final keikagoService service;

    KeikagoSoundLoadListener(keikagoService service) {
        this.service = service;
    }

    @Override
    public void onLoadComplete(SoundPool soundpool, int sampleId, int status) {
        // A status of 0 means the sample loaded. Any other status leaves soundLoaded unchanged.
        if (status == 0) {
            service.soundLoaded = 1;
        }
    }
}
