package com.ElreRio;

/** The player behind an AudioService. CONTRACT STUB. */
class AudioPlayer
{
    enum PlayerCapability { SEEK_TO }

    boolean supports(PlayerCapability capability) { return false; }
    void seekTo(int millis) { }
}
