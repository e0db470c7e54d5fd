/*
 * Listener bound to one Audio482334 and one AudioItem: results go to access$3300 with that item,
 * and error codes -3 or -1 store the message as lastBadHtml.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482334$16
implements AudioRequest.AudioRequestListener
{

	@Override
	public final void onResult(AudioResult aResult)
	{
		Audio482334.access$3300(outer, item, aResult);
	}

	@Override
	public final void onError(String aMessage, int aStatusCode)
	{
		if (aStatusCode == -3 || aStatusCode == -1)
			outer.lastBadHtml = aMessage;
	}

	final Audio482334 outer;
	final AudioItem item;

	Audio482334$16(Audio482334 audio482334, AudioItem audioitem)
	{
		outer = audio482334;
		item = audioitem;
	}
}
