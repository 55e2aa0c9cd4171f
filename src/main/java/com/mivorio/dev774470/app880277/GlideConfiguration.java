package com.mivorio.dev774470.app880277;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 *  Configures Glide to prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements a {
    /**
     * Only this one setting changes on the builder passed in.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
