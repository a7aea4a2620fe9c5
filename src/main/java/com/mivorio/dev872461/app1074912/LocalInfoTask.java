package com.mivorio.dev872461.app1074912;

/** Reads the tags of a file path or url into a TrackInfo (null when they can't be read). */
final class LocalInfoTask extends BaseAsyncTask {
    LocalInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return TrackInfo.read(params[0]);
    }
}
