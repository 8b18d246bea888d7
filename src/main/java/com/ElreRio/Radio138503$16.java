/*
 * Fills the outer activity's track info fields from a TrackInfo result, leaving artist, album and
 * year empty when the result is null. It then refreshes the view, hides the progress dialog and
 * shows dialog 2 in place of dialog 3.
 */
package com.ElreRio;

final class Radio138503$16
	implements TrackInfoCallback
{
  final Radio138503 outer;
  final AudioItem item;

  Radio138503$16(Radio138503 radio138503, AudioItem paramAudioItem)
  {
	  outer = radio138503;
	  item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    // Fields are cleared before being set, so nothing from an earlier track remains.
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
    	outer.trackInfoArtist = paramTrackInfo.artist;
    	outer.trackInfoAlbum = paramTrackInfo.album;
    	outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoView();
    outer.showingTrackInfo = true;
    outer.hideProgressDialog();
    outer.showDialog(2);
  }
}
