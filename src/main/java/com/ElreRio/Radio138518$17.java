/*
 * Runnable that shows the track-info dialog with only the item's title and description; artist,
 * album, year and the shoutcast field are left as empty strings.
 */
package com.ElreRio;

final class Radio138518$17
  implements Runnable
{
  final Radio138518 radio;
  final AudioItem item;

  Radio138518$17(Radio138518 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
