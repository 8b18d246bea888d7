package com.ElreRio;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Requests and abandons audio focus for an AudioService. CONTRACT STUB. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    boolean requestFocus(AudioFocusRequest request) { return false; }
    boolean requestFocus(int focusGain) { return false; }
    boolean abandonFocus(AudioFocusRequest request) { return false; }
    boolean abandonFocus() { return false; }
    @Override public void onAudioFocusChange(int focusChange) { }
}
