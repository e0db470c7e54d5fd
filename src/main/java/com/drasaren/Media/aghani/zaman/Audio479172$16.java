package com.drasaren.Media.aghani.zaman;

import com.drasaren.Media.aghani.zaman.StreamMetadataFetcher.ItemCallback;

/**
 * This relays metadata results for one item back to the activity.
 */
final class Audio479172$16 implements ItemCallback {
   final Audio479172 activity;
   
   final AudioItem item;

   Audio479172$16(Audio479172 l, AudioItem item) {
      activity = l;
      this.item = item;
   }

   @Override
   public final void onItemLoaded(StreamMetadata metadata) {
      activity.showTrackInfo(item, metadata);
   }

   @Override
   public final void onItemError(String url, int error) {
      // Only the codes -1 and -3 record the URL; any other error code is ignored.
      switch (error) {
      case -1:
      case -3:
         activity.lastBadHtml = url;
         break;
      }
   }
}
