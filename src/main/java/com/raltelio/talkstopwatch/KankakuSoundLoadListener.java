/*
 * Sets the service's soundLoadDone to 1 when SoundPool reports a sample loaded with status 0; any
 * other status changes nothing.
 */
package com.raltelio.talkstopwatch;

import android.media.SoundPool;

class KankakuSoundLoadListener implements SoundPool.OnLoadCompleteListener {

    final kankakuService service;

    KankakuSoundLoadListener(kankakuService service) {
        this.service = service;
    }

    @Override
    public void onLoadComplete(SoundPool soundpool, int sampleId, int status) {
        if (status == 0) {
            service.soundLoadDone = 1;
        }
    }
}
