package com.drasaren.Media.aghani.zaman;

/** Receives the result of a metadata fetch. */
final class Audio482393$16 implements MetadataFetchTask.ItemCallback {
   final Audio482393   activity;
   final AudioItem item;

   Audio482393$16(Audio482393 activity, AudioItem audioItem) {
      this.activity = activity;
      item = audioItem;
   }

   @Override
   public final void onResult(StreamMetadata md)
   {
      activity.showTrackInfo(item, md);
   }

   @Override
   public final void onError(String error, int errorId) {
	   // Only error ids -3 and -1 store the error text. Other ids are dropped.
	   switch (errorId) {
	   case    -3:
	   case    -1:
	      // keep the html for these errors
	      activity.lastBadHtml = error;
	   }
   }
}
