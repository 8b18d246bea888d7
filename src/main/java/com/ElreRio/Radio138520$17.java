/*
 * Runnable that shows only the item's title and description, blanks the other track-info fields,
 * and swaps dialog 3 for dialog 2.
 */
package com.ElreRio;

final class Radio138520$17 implements Runnable 
{
	final Radio138520 radio;
	final AudioItem item;
	
	Radio138520$17(Radio138520 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
