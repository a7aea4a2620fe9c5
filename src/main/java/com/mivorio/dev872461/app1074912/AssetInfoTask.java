package com.mivorio.dev872461.app1074912;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset, opened with AssetManager.openFd, into a TrackInfo; closes it. */
final class AssetInfoTask extends BaseAsyncTask {
    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        try {
            return TrackInfo.read(afd);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
