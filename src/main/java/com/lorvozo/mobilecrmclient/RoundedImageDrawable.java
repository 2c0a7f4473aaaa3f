/*
 * Wraps image bytes as a Drawable. The constructor decodes the bytes once and rounds the corners
 * up front. draw then scales that bitmap into the bounds shrunk by the margin, applying whatever
 * alpha and color filter were set on the shared Paint.
 */
package com.lorvozo.mobilecrmclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an image with rounded corners, inset by a margin on every side of its bounds. Null or
 * undecodable image bytes draw nothing.
 */
public class RoundedImageDrawable extends Drawable {
	private final Bitmap _image;
	private final int _margin;
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public RoundedImageDrawable(byte[] imageData, float radius, int margin) {
		Bitmap bitmap = ImageCache.byteArrToBitmap(imageData);
		_image = bitmap == null ? null : AppUtils.getRoundedCornerBitmap(bitmap, radius);
		_margin = margin;
	}

	@Override
	public void draw(Canvas canvas) {
		if (_image != null) {
			// The bounds are copied so that inset leaves the drawable's own bounds unchanged. With
			// 100x100 bounds and a margin of 10, the image fills the square from 10,10 to 90,90.
			Rect bounds = new Rect(getBounds());
			bounds.inset(_margin, _margin);
			canvas.drawBitmap(_image, null, bounds, _paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		_paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		_paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
