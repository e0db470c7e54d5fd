/*
 * Handles track info for one AudioItem: it closes dialog 3, fills the outer Audio482334's
 * track-info fields from the result (or blanks them when the result is null), and shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482334$17
	implements InfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo aResult)
	{
		outer.removeDialog(3);
		Audio482334.access$5300(outer);
		TrackInfo result = aResult;
		// The title and description always come from the item, never from the result.
		outer.trackInfoTitle = item.title;

		if (result != null)
		{
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio482334.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio482334.access$5500(outer);
		outer.showDialog(2);
	}

	final Audio482334 outer;
	final AudioItem item;

	Audio482334$17(Audio482334 audio482334, AudioItem audioitem)
	{
		outer = audio482334;
		item = audioitem;
	}
}
