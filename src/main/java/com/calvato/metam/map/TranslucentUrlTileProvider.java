package com.calvato.metam.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class to allow for the loading of URL based map tiles, while setting the opacity of the
 * images
 *
 */
public class TranslucentUrlTileProvider implements TileProvider {
	/**
	 * URL String that defines the location of the map tile
	 */
	private String url;
	
	/**
	 * Paint object that will apply the opacity to the bitmap
	 */
	private Paint opacityPaint = new Paint();
	
	/**
	 * default constructor
	 * @param url URL String to the tile definition
	 * @param opacity integer setting the opacity of the tile from 0 to 100. 0 being fully
	 * transparent, and 100 fully opaque.
	 */
	public TranslucentUrlTileProvider(String url, int opacity) {
		this.url = url;
		setOpacity(opacity);
	}
	
	/**
	 * Opacity setter method
	 * @param opacity integer setting the opacity of the tile from 0 to 100. 0 being fully
	 * transparent, and 100 fully opaque.
	 */
	public void setOpacity(int opacity) {
		// Scales 0 to 100 onto the 0 to 255 alpha range: 100 gives 255, 50 gives 127.5, which
		// rounds to 128, and 0 gives 0. Values outside 0 to 100 are not clamped here.
		int alpha = (int) Math.round(opacity * 2.55);
		this.opacityPaint.setAlpha(alpha);
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		Tile tile = null;
		URL tileURL = getTileUrl(x, y, zoom);
		ByteArrayOutputStream baos = null;
		InputStream in = null;
		try {
			Bitmap image = null;
			in = tileURL.openConnection().getInputStream();
			image = BitmapFactory.decodeStream(in);
			// the response could not be decoded as an image
			if(image == null) {
				return null;
			}
			image = adjustOpacity(image);
			baos = new ByteArrayOutputStream();
			// PNG keeps the alpha channel that adjustOpacity set; the quality argument has no
			// effect for this lossless format.
			image.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bitMapData = baos.toByteArray();
			// The size must match adjustOpacity's 256 by 256 bitmap. Larger source images are
			// cropped there and smaller ones leave transparent space.
			tile = new Tile(256, 256, bitMapData);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(baos != null) {
				try {
					baos.close();
				} catch (IOException e) { 
					// closing an in-memory stream can be ignored
				}
			}
		}
		return tile;
	}
	
	/**
	 * Method to generate the URL for the map tile defined by the input values
	 * @param x horizontal integer definition of cordinate
	 * @param y vertical integer definition of cordinate
	 * @param zoom integer for the zoom level
	 * @return URL
	 */
	private URL getTileUrl(int x, int y, int zoom) {
		// The template uses the placeholders {x}, {y} and {zoom}. For example,
		// "…/{zoom}/{x}/{y}.png" with x=3, y=5, zoom=4 becomes "…/4/3/5.png".
		String str = url.replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(y)).replace("{zoom}", Integer.toString(zoom));
		try {
			return new URL(str);
		} catch (MalformedURLException e) {
			// A malformed template ends in an AssertionError, which getTile does not catch because
			// it only handles IOException.
			throw new AssertionError(e);
		}
	}

	/**
	 * Method that applies opacity values to the bitmap image. Uses the opacityPaint member
	 * variable to apply opacity value
	 * @param bitmap Bitmap raw image to print on screen.
	 * @return Bitmap with opacity values applied.
	 */
	private Bitmap adjustOpacity(Bitmap bitmap) {
		int TILE_SIZE = 256;
		// A new ARGB_8888 bitmap starts fully transparent, so the pixels outside the drawn image
		// stay clear.
		Bitmap newBitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, 0, 0, opacityPaint);
		return newBitmap;
	}
}
