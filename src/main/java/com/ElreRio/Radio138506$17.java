/*
 * Shows the track-info dialog for an item with only its title and description, swapping dialog 3
 * for dialog 2 and leaving every other field blank.
 */
package com.ElreRio;

final class Radio138506$17 implements Runnable
{
  Radio138506$17(Radio138506 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.saveScrollPosition();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  private final Radio138506 radio;
  private final AudioItem item;
}
