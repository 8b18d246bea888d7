/*
 * Callback that, once track details arrive, closes dialog 3, clears the pending request, fills the
 * owner's track info fields and shows dialog 2. A null info blanks artist, album and year, while
 * the title and description always come from the captured item.
 */
package com.ElreRio;

final class Radio138528$16
implements com.ElreRio.TrackInfoCallback
{
  final Radio138528 this$0;
  final AudioItem item;
  
  Radio138528$16(Radio138528 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoRequest();
    this$0.trackInfoTitle = item.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
