package com.mivorio.dev872461.app1074912;

import android.os.AsyncTask;

/**
 * A background task that hands its result to a Callback on the UI thread. The parameters are
 * Objects, so the subclasses take a url, a path or an AssetFileDescriptor.
 */
abstract class BaseAsyncTask extends AsyncTask<Object, Void, Object> {
    interface Callback {
        void onComplete(BaseAsyncTask task, Object result);
    }

    private final Callback callback;

    BaseAsyncTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onComplete(this, result);
        }
    }
}
