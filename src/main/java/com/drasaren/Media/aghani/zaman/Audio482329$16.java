/*
 * Forwards a successful request result for the captured item to the owner's showTrackInfo. For
 * error codes -3 and -1 it stores the message in owner.lastBadHtml, and it ignores every other
 * code.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482329$16 implements AudioRequest.AudioRequestListener {
    private final Audio482329 owner;
    private final AudioItem item;

    Audio482329$16(Audio482329 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch (errorCode) {
        case -3:
            owner.lastBadHtml = message;
            break;
        case -1:
            owner.lastBadHtml = message;
            break;
        default:
            break;
        }
    }
}
