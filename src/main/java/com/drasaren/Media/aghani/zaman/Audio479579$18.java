/*
 * Shows the track info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and Shoutcast fields blanked.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479579$18
  implements Runnable
{
	final Audio479579 outer;

	final AudioItem item;

	Audio479579$18(final Audio479579 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.prepareTrackInfoDialog();
		outer.setOrientation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
