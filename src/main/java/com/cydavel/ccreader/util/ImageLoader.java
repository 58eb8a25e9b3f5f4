package com.cydavel.ccreader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydavel.ccreading.reader.data.ApiConfig;

import java.io.File;

/**
 * Decodes the illustrations of chapter content from local files. A relative path is taken from
 * the content's own folder under the image directory.
 */
public class ImageLoader {

	public static Bitmap loadBitmap(String contentId, CharSequence path) {
		if (path == null) {
			return null;
		}
		File file = new File(path.toString());
		if (!file.isAbsolute()) {
			file = new File(ApiConfig.IMAGE_BASE_PATH + "/" + (contentId == null ? "" : contentId), path.toString());
		}
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
