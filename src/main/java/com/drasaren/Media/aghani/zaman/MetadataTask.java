package com.drasaren.Media.aghani.zaman;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background; the screens hold the running one so that they
 * can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
