/*
 * Fills the activity's track-info fields from an AudioItem and a looked-up TrackInfo, then removes
 * dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty. The title and
 * description always come from the item.
 */
package com.ElreRio;

final class Radio139749$16 implements TrackInfoCallback
{
	final Radio139749 outer;
	final AudioItem item;

	Radio139749$16(
		Radio139749 activity,
		AudioItem i)
	{
		this.outer = activity;
		this.item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackLastFm)
	{
		outer.removeDialog(3);
		
		outer.clearTrackInfoVariables();
		
		outer.trackInfoTitle = item.title;
		
		if (trackLastFm != null)
		{
			outer.trackInfoArtist = trackLastFm.artist;
			outer.trackInfoAlbum = trackLastFm.album;
			outer.trackInfoYear = trackLastFm.year;
		}
		else
		{
			outer.trackInfoArtist =
			outer.trackInfoAlbum =
			outer.trackInfoYear =
				"";
		}
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;

		outer.collapseTrackInfo();
		
		outer.showingTrackInfo = true;
		
		outer.updateShowingJustTrackName();
		
		outer.showDialog(2);
	}
}
