/*
 * Runnable that closes dialog 3, clears the pending request and shows dialog 2 for the captured
 * item with only its title and description, blanking every other track field.
 */
package com.ElreRio;

final class Radio138528$17
implements Runnable
{
  final Radio138528 this$0;
  final AudioItem item;
  
  Radio138528$17(Radio138528 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoRequest();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
