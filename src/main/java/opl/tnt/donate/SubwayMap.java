/*
 * Loads a subway map image from the app's assets and shows it full screen in a zoomable
 * TouchImageView. onCreate decodes the asset into a drawable, creates the view, then passes the
 * drawable to setMap, which needs touch to exist first.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.IOException;

import opl.tnt.donate.util.TouchImageView;

public class SubwayMap extends Activity {

	private TouchImageView touch;
	private Drawable mapGen;
	private Context context = this;
	private float mx;
	private float my;
	
	public static Drawable getAssetImage(Context context, String filename) throws IOException 
	{
	    AssetManager assets = context.getResources().getAssets();
	    // try-with-resources closes the stream even if decoding throws; an IOException from
	    // opening the asset goes to the caller.
	    try (InputStream in = new BufferedInputStream(assets.open(filename))) {
	        Bitmap bitmap = BitmapFactory.decodeStream(in);
	        return new BitmapDrawable(bitmap);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the asset cannot be opened, the stack trace is printed and no content view is set.
		try {
			mapGen = getAssetImage(context,  "subway_map_general.png");
			touch = new TouchImageView(this);     
			
			setMap(mapGen);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setMap(Drawable myImage)
	{
		// The cast holds only for a BitmapDrawable, which is what getAssetImage returns.
		Bitmap touchedMap = ( (BitmapDrawable) myImage).getBitmap();
		touch.setImageBitmap(touchedMap);
		
		touch.setMaxZoom(4f);
		setContentView(touch);
	}
}
