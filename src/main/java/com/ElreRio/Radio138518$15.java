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
  public final void onResolved(ListenerStats stats)
  {
    this.radio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onResolveError(String uri, int code)
  {
    // Only codes -3 and -1 store the uri in lastBadHtml; other failures are ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = uri;
  }
}
