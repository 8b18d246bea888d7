package com.ElreRio;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Requests and abandons audio focus for an AudioService, and pauses it when focus is lost. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service)
    {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestFocus(AudioFocusRequest request)
    {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int focusGain)
    {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request)
    {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Every loss pauses, a transient or "can duck" one too: the focus request asks to pause
        // rather than be ducked.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            service.audioFocusState = AudioService.FocusState.FOCUSED;
        }
        else if (focusChange < 0)
        {
            service.audioFocusState = AudioService.FocusState.NO_FOCUS;
            service.processPauseRequest(true);
        }
    }
}
