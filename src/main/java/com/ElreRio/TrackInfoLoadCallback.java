/*
 * Handles the result of a track info lookup for one item and shows it in dialog 2 on the radio.
 * The title and description always come from the item, the shoutcast field is cleared, and the
 * options menu is refreshed only after showingTrackInfo is set.
 */
package com.ElreRio;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Radio138517 radio;
    final AudioItem item;
    
    TrackInfoLoadCallback(final Radio138517 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoButton();
        
        this.radio.trackInfoTitle = this.item.title;
        
        // A null info leaves artist, album and year as empty strings rather than null, so the
        // dialog fields always hold strings.
        if (info != null)
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        
        this.radio.startTrackInfoAnimation();
        
        this.radio.showingTrackInfo = true;
        this.radio.updateOptionsMenu();
        this.radio.showDialog(2);
    }
}
