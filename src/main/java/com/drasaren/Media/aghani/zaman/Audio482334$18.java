/*
 * Shows dialog 2 for one AudioItem without fetched details: it closes dialog 3, keeps only the
 * item's title and description, and blanks the artist, album, year and shoutcast fields.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482334$18
implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio482334.access$5300(outer);
		Audio482334.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio482334.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio482334 outer;
	final AudioItem item;

	Audio482334$18(Audio482334 audio482334, AudioItem audioitem)
	{
		outer = audio482334;
		item = audioitem;
	}
}
