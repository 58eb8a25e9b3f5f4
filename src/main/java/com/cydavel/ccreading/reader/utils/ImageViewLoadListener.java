/*
 * Volley image listener that puts a loaded bitmap into an ImageView only while the view's tag
 * still holds the requested URL, so a view re-tagged by a later listener ignores older replies.
 */
package com.cydavel.ccreading.reader.utils;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class ImageViewLoadListener  implements ImageLoader.ImageListener {
    private ImageView imageView;

   public ImageViewLoadListener(ImageView imageView,String url){
	   this.imageView=imageView;
	   imageView.setTag(url);
}
	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		if(response.getBitmap()!=null&&imageView.getTag()!=null&&imageView.getTag().equals(response.getRequestUrl()))
		imageView.setImageBitmap(response.getBitmap());
	}
}
