/*
 * Shows the same track info dialog as the TrackInfo callback, built from the item alone, with
 * artist, album, year and shoutcast left empty.
 */
package com.ElreRio;

final class Radio138503$17
	implements Runnable
{
  final Radio138503 outer;
  final AudioItem item;

  Radio138503$17(Radio138503 radio138503, AudioItem paramAudioItem)
  {
	  outer = radio138503;
	  item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    // Unlike that callback, this hides the progress dialog before the fields change.
    outer.hideProgressDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoView();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
