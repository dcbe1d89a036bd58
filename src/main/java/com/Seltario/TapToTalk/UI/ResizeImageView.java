/*
 * Shows a Picture's icon file, decoded and scaled into a square that fits the view's smaller side.
 * Each size change, or a setPicture call on a laid-out view, reloads the bitmap unless the size
 * and path match the last load. It then calls the OnSizeChanged listener, from which PicturesView
 * reads getLoadedW to size the item.
 */
package com.Seltario.TapToTalk.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Util.FileUtil;

public class ResizeImageView extends ImageView {

	public static final int PADDING = 1;
	
	Picture p;
	private boolean loaded = false;
	int loadedW;
	String lastImagePath = null;
	
	OnSizeChanged onSizeChanged;

	public ResizeImageView(Context context) {
		this(context, null);
	}
	
	
	public void setPicture(Picture p) {
		this.p = p;
		// A view that is already laid out gets no new size, so it loads the picture now.
		if(getWidth() > 0 && getHeight() > 0) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}
	
	public void setOnSizeChanged(OnSizeChanged onSizeChanged) {
		this.onSizeChanged = onSizeChanged;
	}
	
	public ResizeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d("onSizeChanged w: "+w +"h: " + h + " oW:"+oldw +" oH:" + oldh);
		if(w > 0 && h > 0 && p != null) {
			Log.d("Resize image...w:" + w + ", h:" + h);
			String imagePath = FileUtil.getWorkingPath(getContext(), p.getAccountId()) + p.getIcon();

			// For example, a 200 x 150 view gives a 149 px square.
			int imgSize = Math.min(w,h) - PADDING;
			// When nothing has changed, it returns before the listener call, so the listener sees
			// only size passes that reload.
			if(loaded && imgSize == loadedW && imagePath.equals(lastImagePath)) {
				Log.d("No need load image " + imagePath);
				return;
			}
			Log.d("Load image with width :"+imgSize);
			// A one-pixel side gives size 0, which skips the load, but the listener is still
			// called.
			if(imgSize > 0) {
				Bitmap bm = FileUtil.createBitmapFromFileWithScale(imagePath,imgSize,imgSize);
				setImageBitmap(bm);
				loaded = true;
				loadedW = imgSize;
				lastImagePath = imagePath;
			}
			if(onSizeChanged != null) {
				onSizeChanged.onChanged(w, h);
			}
		}
	}
	
	
	public int getLoadedW() {
		return loadedW;
	}
	
	public interface OnSizeChanged {
		void onChanged(int w, int h);
	}

}
