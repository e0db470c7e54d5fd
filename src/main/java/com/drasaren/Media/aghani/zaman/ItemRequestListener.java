/*
 * Routes an audio request's outcome for one item back to its owning Audio479588 object.
 */
package com.drasaren.Media.aghani.zaman;

final class ItemRequestListener implements AudioRequest.AudioRequestListener 
{
  final Audio479588 owner;
  final AudioItem item;
  
  ItemRequestListener(Audio479588 audio, AudioItem item)
  {
    owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioResult result)
  {
    Audio479588.access$3300(owner, item, result);
  }
  
  @Override
  public final void onError(String errorMessage, int errorTag)
  {
    // Only tags -3 and -1 keep the message, in owner.lastBadHtml; any other error is dropped.
    if ((errorTag == -3) || (errorTag == -1))
      owner.lastBadHtml = errorMessage;
  }
}
