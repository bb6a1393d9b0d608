package com.mivorio.dev459376.app683979;

import android.os.AsyncTask;

/**
 * Looks up what is known about a track in the background; the player keeps the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
