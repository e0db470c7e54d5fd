/*
 * Callback that removes dialog 3, fills the Audio479165 track-info fields from the looked-up
 * TrackInfo and the stored AudioItem, then shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479165$17 implements TrackInfoCallback
{
	final Audio479165 audio;
	final AudioItem item;

	Audio479165$17(final Audio479165 outer, final AudioItem audioItem)
	{
		audio = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio479165.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null; title
		// and description always come from the item.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio479165.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio479165.access$5500(audio);
		audio.showDialog(2);
	}
}
