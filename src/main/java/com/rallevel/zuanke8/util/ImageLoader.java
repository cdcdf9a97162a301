/*
 * Single entry point for avatars and icons: the type picks the thumbnail size and placeholder,
 * then xUtils does the binding with options from ThumbnailOptionsBuilder.
 */
package com.rallevel.zuanke8.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.rallevel.zuanke8.R;
import com.rallevel.zuanke8.net.ThumbnailOptionsBuilder;

import org.xutils.x;

public class ImageLoader {

	/**
	 * Loads an avatar or icon into iv through xUtils. type 0 is a small avatar (25 dp, R.mipmap.def),
	 * 1 a large avatar (45 dp, R.mipmap.def_big), 2 a forum icon (45 dp, R.mipmap.def). The owner
	 * (the calling Activity or Fragment) is not needed by xUtils. A null or empty url shows the
	 * placeholder.
	 */
	public static void loadImage(Object owner, int type, String url, ImageView iv) {
		// Any type other than 0 gets 45 and any type other than 1 gets R.mipmap.def, so unknown
		// types behave like 2.
		int size = type == 0 ? 25 : 45;
		int placeholder = type == 1 ? R.mipmap.def_big : R.mipmap.def;
		if (TextUtils.isEmpty(url)) {
			iv.setImageResource(placeholder);
			return;
		}
		x.image().bind(iv, url, new ThumbnailOptionsBuilder().createImageOptions(size, placeholder));
	}
}
