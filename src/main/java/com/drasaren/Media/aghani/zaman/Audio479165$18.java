/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * setting artist, album, year and the Shoutcast field to empty strings.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479165$18 implements Runnable
{
	final Audio479165 audio;
	final AudioItem item;

	Audio479165$18(final Audio479165 outer, final AudioItem audioItem)
	{
		audio = outer;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio479165.access$5300(audio);
		// Calls the same helpers as Audio479165$17, but runs access$5500 before the fields are set
		// rather than after.
		Audio479165.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio479165.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
