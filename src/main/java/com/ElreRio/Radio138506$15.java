package com.ElreRio;

/**
 * Handles the result of resolving track details for one item.
 */
final class Radio138506$15 implements TrackResolver.FetchListener
{
  Radio138506$15(Radio138506 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(ListenerStats response)
  {
    radio.showTrackInfo(item, response);
  }

  @Override
  public final void onResolveError(String uri, int type)
  {
    // Only error types -3 and -1 keep the requested uri in lastBadHtml; all other types are
    // ignored.
    switch (type)
    {
      case -3:
      case -1:
        radio.lastBadHtml = uri;
        break;
      default:
        break;
    }
  }

  private final Radio138506 radio;
  private final AudioItem item;
}
