/*
 * Sets Glide's options when Glide loads this module: decoded images prefer the 32-bit ARGB_8888
 * format, and no extra components are registered.
 */
package com.drasaren.Media.aghani.zaman;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, final GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full color at 4 bytes per pixel, twice the memory of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
