package com.mivorio.dev413647.app930293;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * PREFER_ARGB_8888 requests full-colour decoding at four bytes per pixel.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(final GlideBuilder builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
