package com.ElreRio;

/** The kind of player a screen drives. */
public enum PlayerType
{
    STREAM
}
