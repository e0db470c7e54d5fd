/*
 * Passes metadata results for one AudioItem back to Audio482368 through access$3300, and records
 * the URL in lastFailedUrl for error codes -3 and -1.
 */
package com.drasaren.Media.aghani.zaman;

final class MetadataCallback implements MetadataFetcher.ItemCallback {
   final Audio482368 this$0;
   final AudioItem val$item;

   MetadataCallback(Audio482368 this$0, AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      Audio482368.access$3300(this.this$0, this.val$item, metadata);
   }

   @Override
   public final void onError(String url, int error) {
      // Both listed codes fall through to the empty default; any other code leaves lastFailedUrl
      // unchanged.
      switch(error) {
         case -3:
         case -1:
            this.this$0.lastFailedUrl = url;
         default:
      }
   }
}
