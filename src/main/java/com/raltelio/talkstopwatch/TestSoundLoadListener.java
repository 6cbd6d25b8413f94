/*
 * Sets the service's soundReady to 1 when SoundPool reports a sample loaded with status 0; any
 * other status changes nothing.
 */
package com.raltelio.talkstopwatch;

import android.media.SoundPool;

class TestSoundLoadListener implements SoundPool.OnLoadCompleteListener {

    final testService service;

    TestSoundLoadListener(testService service) {
        this.service = service;
    }

    @Override
    public void onLoadComplete(SoundPool soundpool, int sampleId, int status) {
        if (status == 0) {
            service.soundReady = 1;
        }
    }
}
