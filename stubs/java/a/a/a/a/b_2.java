// Stand-in for an obfuscated Glide 3 transformation (a.a.a.a.b_2) that a blur is chained after: a
// centre crop of the bitmap to the size asked for.
package a.a.a.a;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class b_2 extends BitmapTransformation {

	public b_2(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap recycled = pool.get(outWidth, outHeight, toTransform.getConfig() != null
				? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
		Bitmap cropped = TransformationUtils.centerCrop(recycled, toTransform, outWidth, outHeight);
		if (recycled != null && recycled != cropped && !pool.put(recycled)) {
			recycled.recycle();
		}
		return cropped;
	}

	@Override
	public String getId() {
		return "a.a.a.a.b_2";
	}
}
