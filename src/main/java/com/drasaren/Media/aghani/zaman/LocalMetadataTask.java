package com.drasaren.Media.aghani.zaman;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track that is not bundled, executed with its path or URL.
 */
final class LocalMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    LocalMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
