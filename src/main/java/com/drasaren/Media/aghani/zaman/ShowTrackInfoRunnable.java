/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left empty, then opens dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio479588 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio479588 audio, AudioItem item) 
  {
    owner = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio479588.access$5300(owner);
    Audio479588.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio479588.access$5100(owner);
    // The flag is set only after every field is filled, just before dialog 2 is requested.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
