/*
 * Shows dialog 2 after removing dialog 3, using only the captured item's title and description and
 * leaving artist, album, year and shoutcast empty; unlike the callback, access$5500 runs before
 * the fields are set.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482390$18 implements Runnable
{
	Audio482390$18(Audio482390 audio, AudioItem item)
	{
		this$0 = audio;val$a = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio482390.access$5300(this$0);
		Audio482390.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio482390.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio482390 this$0;
	final AudioItem val$a;
}
