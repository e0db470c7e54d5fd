/*
 * Listener that hands each AudioResult to showTrackInfo on its Audio479165 together with the
 * stored AudioItem, and keeps status text for certain codes.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479165$16 implements AudioRequest.AudioRequestListener
{
	final Audio479165 audio;
	final AudioItem item;

	Audio479165$16(final Audio479165 outer, final AudioItem audioItem) {
		audio = outer;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult audioresult)
	{
		audio.showTrackInfo(item, audioresult);
	}

	@Override
	public final void onStatus(final String s, final int i)
	{
		// Only codes -3 and -1 store the text in lastMetadataHtml; all other codes are ignored.
		if(i == -3 || i == -1)
		{
			audio.lastMetadataHtml = s;
			return;
		} else
		{
			return;
		}
	}
}
