/*
 * Handles a track info lookup for one AudioItem by rebuilding the track info dialog from the
 * item's title and description plus the artist, album and year returned by the lookup, then
 * showing it.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479579$17
  implements TrackInfoCallback
{
	final Audio479579 outer;

	final AudioItem item;

	Audio479579$17(final Audio479579 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year rather than keeping values from the previous
		// track.
		if (info != null) 
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.setOrientation();
		outer.showDialog(2);
	}
}
