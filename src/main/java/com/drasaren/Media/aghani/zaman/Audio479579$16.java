/*
 * Listens to one audio request on behalf of an Audio479579: results are passed on together with
 * their AudioItem, and for error statuses -3 and -1 the HTML is kept in lastBadHtml.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479579$16
  implements AudioRequest.AudioRequestListener
{
	final Audio479579 outer;

	final AudioItem item;

	Audio479579$16(final Audio479579 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		outer.onAudioResult(item, result);
	}

	@Override
	public final void onError(String html, int status)
	{
		if (status == -3 || status == -1)
			outer.lastBadHtml = html;
	}
}
