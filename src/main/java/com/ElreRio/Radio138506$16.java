/*
 * Once track info arrives, closes dialog 3, fills the activity's track-info fields from the item
 * and the info, saves the scroll position and opens dialog 2.
 */
package com.ElreRio;

final class Radio138506$16 implements TrackInfoCallback
{
  Radio138506$16(Radio138506 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null info still opens the dialog, showing only the item's title and description with
    // artist, album and year blank.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.saveScrollPosition();
    radio.showDialog(2);
  }

  private final Radio138506 radio;
  private final AudioItem item;
}
