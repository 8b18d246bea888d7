package com.ElreRio;

final class Radio138518$15 implements TrackResolver.FetchListener
{
  final Radio138518 radio;
  final AudioItem item;

  Radio138518$15(Radio138518 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStatsReceived(ListenerStats stats)
  {
    Radio138518.access$3100(this.radio, this.item, stats);
  }

  @Override
  public final void onFetchFailed(String response, int code)
  {
    // Only codes -3 and -1 store the response in lastBadHtml; other failures are ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = response;
  }
}
