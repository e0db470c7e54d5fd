/*
 * Passes a request result, together with the captured AudioItem, to Audio482390.access$3300; on
 * error codes -3 or -1 it stores the given string in lastFailedUrl and ignores other codes.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482390$16 implements AudioRequest.AudioRequestListener
{
	Audio482390$16(Audio482390 audio, AudioItem item)
	{
		this$0 = audio;val$a = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		Audio482390.access$3300(this$0, val$a, result);
	}

	@Override
	public final void onError(String s, int code)
	{
		if(code == -3 || code == -1)
			this$0.lastFailedUrl = s;
	}

	final Audio482390 this$0;
	final AudioItem val$a;
}
