package com.mivorio.dev872461.app1074912;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Only the decode format is changed; every other builder setting keeps its default.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
