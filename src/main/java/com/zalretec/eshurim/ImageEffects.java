/*
 * Produces a rounded-corner copy of a bitmap: it first draws a rounded rectangle as a mask, then
 * draws the source through that mask.
 */
package com.zalretec.eshurim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageEffects {

	/** Returns a copy of the bitmap with its corners rounded by the given radius. */
	public static Bitmap roundCorner(Bitmap src, float round) {
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		canvas.drawRoundRect(new RectF(rect), round, round, paint);
		// SRC_IN keeps source pixels only where the rounded mask drawn first is opaque, so the
		// corners outside it stay transparent in the ARGB_8888 result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return result;
	}
}
