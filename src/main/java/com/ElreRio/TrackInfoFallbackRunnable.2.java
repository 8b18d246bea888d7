/*
 * Shows dialog 2 filled only from the item's own title and description: it closes dialog 3, hides
 * the track-info button and refreshes the options menu, clears the artist, album, year and
 * shoutcast fields, then starts the animation and sets showingTrackInfo before showing the dialog.
 */
package com.ElreRio;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Radio138517 radio;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(final Radio138517 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoButton();
        this.radio.updateOptionsMenu();
        
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        
        this.radio.startTrackInfoAnimation();
        
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
