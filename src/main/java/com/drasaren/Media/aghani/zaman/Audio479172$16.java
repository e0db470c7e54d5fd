/*
 * Passes metadata fetched for one item to the activity's showTrackInfo. Error codes -1 and -3
 * record the failing URL in lastBadHtml.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479172$16 implements MetadataCallback {
   final Audio479172 activity;
   
   final AudioItem item;

   Audio479172$16(Audio479172 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      activity.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String url, int error) {
      // Any other error code is dropped without effect.
      switch (error) {
      case -1:
      case -3:
         activity.lastBadHtml = url;
         break;
      }
   }
}
