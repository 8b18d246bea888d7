/*
 * Removes dialog 3, clears the track-info state and refreshes the just-track-name view. It then
 * shows dialog 2 with the item's title and description and with artist, album, year and shoutcast
 * left empty.
 */
package com.ElreRio;

final class Radio139749$17 implements Runnable
{
	final Radio139749 outer;
	final AudioItem item;

	Radio139749$17(
		Radio139749 activity,
		AudioItem i)
	{
		this.outer = activity;
		this.item = i;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
    	outer.clearTrackInfoVariables();
    	
    	outer.updateShowingJustTrackName();
    	
		outer.trackInfoTitle = item.title;
		
		outer.trackInfoArtist =
		outer.trackInfoAlbum =
		outer.trackInfoYear =
			"";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.collapseTrackInfo();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
