/*
 * Callback for a track-info request about one item: on success it hands the item and result to
 * showTrackInfo; on error codes -3 or -1 it stores the returned HTML in lastBadHtml and ignores
 * any other code.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479525$16
 implements AudioRequest.AudioRequestListener
{
	final  Audio479525 audio;
	final  AudioItem item;
	
	Audio479525$16(
		 Audio479525 audio,  AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onSuccess(
         AudioResult result
	) {
        audio.showTrackInfo(item, result);
    }
	
    @Override
    public final void onError(
         String invalidHtmlWithQuoteEscape, 
        int errorCode
	) {
        if (errorCode == -3 ||
            errorCode == -1)
        {
            audio.lastBadHtml = invalidHtmlWithQuoteEscape;
        }
    }
	
}
