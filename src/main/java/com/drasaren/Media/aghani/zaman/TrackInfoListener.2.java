/*
 * Receives fetched track info for one item and shows it in dialog 2 after closing dialog 3.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoListener implements InfoListener 
{
  final Audio479588 owner;
  final AudioItem item;
  
  TrackInfoListener(Audio479588 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Audio479588.access$5300(owner);
    owner.trackInfoTitle = item.title;
    // A null info sets artist, album and year to empty strings, not null, while the title and
    // description still come from the item.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio479588.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio479588.access$5500(owner);
    owner.showDialog(2);
  }
}
