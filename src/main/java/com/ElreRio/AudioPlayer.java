package com.ElreRio;

import android.media.MediaPlayer;

/** The player behind an AudioService: a MediaPlayer holding one track. */
class AudioPlayer
{
    enum PlayerCapability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    /** A live stream has no position to seek to. */
    final boolean liveStream;

    AudioPlayer(boolean liveStream)
    {
        this.liveStream = liveStream;
    }

    boolean supports(PlayerCapability capability)
    {
        return capability == PlayerCapability.SEEK_TO && !liveStream;
    }

    void seekTo(int millis)
    {
        mediaPlayer.seekTo(millis);
    }
}
