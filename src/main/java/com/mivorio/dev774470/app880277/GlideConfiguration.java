/*
 * A Glide module whose applyOptions sets the default decode format on the builder during Glide
 * setup; registerComponents adds nothing.
 */
package com.mivorio.dev774470.app880277;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 *  Configures Glide to prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, so a 1000×1000 image takes 4,000,000 bytes once
        // decoded.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
