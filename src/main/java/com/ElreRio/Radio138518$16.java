/*
 * Callback that fills the host's track-info fields from the item and an optional TrackInfo result,
 * then replaces dialog 3 with dialog 2.
 */
package com.ElreRio;

final class Radio138518$16
  implements TrackInfoCallback
{
  final Radio138518 radio;
  final AudioItem item;

  Radio138518$16(Radio138518 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no result, artist, album and year become empty strings rather than null.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    // Prepared after every field is set, so the dialog shows the new values.
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
