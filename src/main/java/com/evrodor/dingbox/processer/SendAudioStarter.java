/*
 * Starts the held SendAudioProcesser once BoxManager reports a successful bind; the processer
 * field must be set before that callback arrives.
 */
package com.evrodor.dingbox.processer;

import com.evrodor.dingbox.BoxManager;

class SendAudioStarter implements BoxManager.LauchSDKListener {
    SendAudioProcesser processer;

    @Override
    public void onBindStart() {

    }

    @Override
    public void onBindSuccess() {
        processer.start();
    }
}
