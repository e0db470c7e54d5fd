/*
 * Fills the activity's track-info fields when track info arrives and then shows dialog 2. It first
 * removes dialog 3, takes title and description from the captured item, and takes artist, album
 * and year from trackinfo, using empty strings when trackinfo is null.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482390$17 implements TrackInfoCallback
{

	Audio482390$17(Audio482390 audio, AudioItem item)
	{
		this$0 = audio;val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio482390.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio482390.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio482390.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio482390 this$0;
	final AudioItem val$a;
}
