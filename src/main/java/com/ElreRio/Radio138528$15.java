package com.ElreRio;

final class Radio138528$15
implements TrackResolver.FetchListener
{
  final Radio138528 this$0;
  final AudioItem item;
  
  Radio138528$15(Radio138528 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }
  
  @Override
  public final void onResolveError(String uri, int code)
  {
    // Only codes -3 and -1 keep the requested uri in lastBadHtml. Other error codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = uri;
    }
  }
  
  @Override
  public final void onResolved(ListenerStats stats)
  {
    this$0.showTrackInfo(item, stats);
  }
}
