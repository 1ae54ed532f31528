/*
 * Static drawing helpers. They draw text into a bitmap sized to fit it, rotate a bitmap, and
 * convert dp to pixels.
 */
package com.calvato.metam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class GraphicsUtils {

	/**
	 * The text drawn in the colour on a transparent bitmap, font size in pixels. A highlighted
	 * label is bold on a white background with a black frame.
	 */
	public static Bitmap getTextAsBitmap(String text, float fontSize, int color, DisplayMetrics metrics, boolean highlighted) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setColor(color);
		paint.setTypeface(highlighted ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		// The margin is 2 dp in pixels, for example 3 px at density 1.5.
		int pad = (int) (2 * metrics.density);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// For text measuring 40.3 px with a 3 px margin, the width is 41 + 6 = 47.
		int width = (int) Math.ceil(paint.measureText(text)) + 2 * pad;
		// Ascent is negative, so descent minus ascent is the full line height before the margins
		// are added.
		int height = fm.descent - fm.ascent + 2 * pad;
		// Bitmap.createBitmap rejects a width or height of zero, so each size is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (highlighted) {
			Paint frame = new Paint();
			frame.setColor(Color.WHITE);
			// The white fill is drawn first, then the black frame. The frame's stroke is centred
			// on the bitmap's edge, so about half of its width falls outside.
			canvas.drawRect(0, 0, width, height, frame);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(pad);
			frame.setColor(Color.BLACK);
			canvas.drawRect(0, 0, width, height, frame);
		}
		// The baseline sits at pad minus ascent, which puts the top of the tallest glyphs at the
		// margin.
		canvas.drawText(text, pad, pad - fm.ascent, paint);
		return bitmap;
	}

	public static Bitmap rotateBitmap(Bitmap source, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The result is sized to the rotated image's bounding box, so it grows for angles that are
		// not multiples of 90. The last argument turns on filtering for smoother edges.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static float dipToPixels(Context context, float dipValue) {
		// Multiplies the dp value by the screen density, for example 12 dp gives 36 px at density
		// 3.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
}
