/*
 * Copies a TrackInfo result for one AudioItem into the Audio482368 info fields, then removes
 * dialog 3 and shows dialog 2. Title and URL always come from the item, and the comment is always
 * cleared.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoListener implements InfoListener {
   final Audio482368 this$0;
   final AudioItem val$item;

   TrackInfoListener(Audio482368 this$0, AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio482368.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null result still shows the dialog, with artist, album and genre set to empty strings
      // instead of null.
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoGenre = trackInfo.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      Audio482368.access$5100(this.this$0);
      // Here access$5500 runs after trackInfoShown is set, whereas ShowTrackInfoRunnable calls it
      // before filling the fields.
      this.this$0.trackInfoShown = true;
      Audio482368.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
