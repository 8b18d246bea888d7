package com.ElreRio;

import android.os.AsyncTask;

/** A track info lookup that a screen can cancel. CONTRACT STUB. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
