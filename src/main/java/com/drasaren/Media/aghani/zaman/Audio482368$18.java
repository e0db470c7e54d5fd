/*
 * Removes dialog 3, then shows dialog 2 for one AudioItem with only its title and URL. Artist,
 * album, genre and comment are set to empty strings.
 */
package com.drasaren.Media.aghani.zaman;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio482368 this$0;
   final AudioItem val$item;

   ShowTrackInfoRunnable(Audio482368 this$0, AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio482368.access$5300(this.this$0);
      // Calls access$5500 before any info field is assigned, unlike TrackInfoListener, which calls
      // it last.
      Audio482368.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      Audio482368.access$5100(this.this$0);
      this.this$0.trackInfoShown = true;
      this.this$0.showDialog(2);
   }
}
