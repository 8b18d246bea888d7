package com.ElreRio;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code on each call, so PendingIntents never replace each other. */
public final class IdGenerator
{
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator()
    {
    }

    public static int next()
    {
        return NEXT.getAndIncrement();
    }
}
