package com.ElreRio;

final class Radio138528$15
implements com.ElreRio.HttpGetter.FetchListener
{
  final Radio138528 this$0;
  final AudioItem item;
  
  Radio138528$15(Radio138528 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. Other error codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onFetched(ListenerStats stats)
  {
    Radio138528.access$3100(this$0, item, stats);
  }
}
