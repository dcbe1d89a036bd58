/*
 * Builds the picture board and rebuilds it whenever the view gets a non-zero size. It has two
 * modes, chosen by which of currentAccountId and currentPicture is set: drawAlbum lays out an
 * account's albums in a centred grid, and drawDetail draws one picture across the top with its
 * children in a grid below. calRowsNCols and calRowsNColsAlbumMode pick the grid shape from the
 * item count and the orientation and store it in rows and cols, which the drawing code and
 * percentHeightOfTopPicture read afterwards. setupItemView fills each inflated item and keeps its
 * image and captions hidden until the ResizeImageView inside reports its loaded size.
 */
package com.Seltario.TapToTalk.UI;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Seltario.TapToTalk.BaseActivity;
import com.Seltario.TapToTalk.Interface.IStorage;
import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.R;

import java.util.List;

public class PicturesView extends LinearLayout{
	/**
	 * When non-empty, the view is in album mode; drawAlbum sets it and drawDetail clears it.
	 */
	String currentAccountId;
	/**
	 * The picture shown at the top in detail mode; drawAlbum clears it, and refresh does nothing
	 * while both modes are unset.
	 */
	Picture currentPicture;
	boolean flagTopPicNull;
	
	/**
	 * In detail mode this count includes the top picture's row, so the child grid uses rows - 1.
	 */
	int rows=0;
	int cols=0;
	int childsContainerHeight = 0;
	
	/**
	 * Minimum caption line count that setupItemView applies to every item, so captions of
	 * different lengths keep items the same height.
	 */
	private int minLine = 1;
	
	private static final int ROW_MAGRIN = 10;
	
	/**
	 * Bound to the thread that creates the view, so posted work runs there after the current
	 * layout pass.
	 */
	Handler handler = new Handler();
	
	public PicturesView(Context context) {
		this(context, null);
	}
	
	public PicturesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rebuild is posted, not run here, so the views are replaced after the current layout
		// pass ends; a zero size skips it because the cell math divides by the measured size.
		if(w > 0 && h > 0) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}
	
	/**
	 * Refresh
	 * 
	 * */
	public void refresh() {
		// Redraws the mode that was last drawn, using the stored account id or picture.
		if(isShowAlbum())
			drawAlbum(currentAccountId);
		else {
			if(currentPicture == null)
				return;
			drawDetail(getCurrentPicture());
		}
	}

	/**
	 * Raises minLine to the most lines any child caption needs at one column's width. For example,
	 * a caption measuring 250 px in a 100 px column gives ceil(2.5) = 3 lines. It recomputes cols
	 * itself, so it is correct even without an earlier grid calculation.
	 */
	private void calculateMinLine(final Picture p) {

		List<Picture> childs = getStorage().getChildsOf(p.getId(), p.getAccountId());
		final int w = this.getMeasuredWidth();

		this.calRowsNCols(childs.size());

		int maxPictureW = w /cols;
		Paint textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimension(R.dimen.descriptionTextSize));
		textPaint.setLinearText(true);
		TextPaint tp = new TextPaint(textPaint);
		
		for (int i = 0; i < childs.size(); i++) {
			int countLine = (int) Math.ceil(tp.measureText(childs.get(i).getCaption()) / maxPictureW);
			if(countLine > minLine){
				minLine = countLine;
			}
		}

	}
	
	/**
	 * Toggle caption visibility
	 * 
	 * @param textPosition If "top" the top caption is toggled, otherwise the bottom one
	 * */
	public void toggleText(boolean show, String textPosition) {
		showText(show, textPosition, this);
	}
	
	/**
	 * Walks the whole view tree recursively and changes only TextViews with the matching caption
	 * id, so the other caption keeps its state.
	 */
	private void showText(boolean show, String textPosition, ViewGroup vg) {
		for(int i = 0, t = vg.getChildCount(); i < t; i++) {
			View child = vg.getChildAt(i);
			if(child instanceof TextView) {
				if("top".equals(textPosition)) {
					if(child.getId() == R.id.captionTop) {
						// INVISIBLE rather than GONE keeps the caption's space, so hiding text
						// does not resize the cells.
						child.setVisibility(show ? VISIBLE : INVISIBLE);
					}
				} else {
					if(child.getId() == R.id.captionBottom) {
						child.setVisibility(show ? VISIBLE : INVISIBLE);
					}
				}
			} else if(child instanceof ViewGroup)
				showText(show, textPosition, (ViewGroup) child);
		}
	}
	
	/**
	 * Draw detail of Picture
	 * 
	 * @param p Picture: drawn on top, with its children below
	 * */
	public void drawDetail(final Picture p) {
		// Resets the line count so captions from the last drawing don't widen this one;
		// calculateMinLine then sets it again.
		minLine = 1;
		currentAccountId = null;
		currentPicture = p;
		Log.d("picture isnot null");
		List<Picture> childs = getStorage().getChildsOf(p.getId(), p.getAccountId());
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		
		this.calRowsNCols(childs.size());
		
		Log.d("Childs of " + p.getId() + " is " + childs.size() + ", child text: " + p.getChildrens());
		for(Picture ps: childs) {
			Log.d("Child: " + ps.getId() +"->Text: " + ps.getTitle() + " Childs: " + ps.getChildrens());
		}
		int cols = this.cols;
		// The top picture takes one of the computed rows.
		int rows = this.rows - 1;
		
		int percentOfHeight = percentHeightOfTopPicture();
		
		// The division comes first, so the height is truncated to whole hundredths; for h = 1250
		// at 30 %, this gives 1250 / 100 * 30 = 360.
		int topHeight = h / 100 * percentOfHeight;
		int childsContainerH = h - topHeight;
		childsContainerHeight = childsContainerH;
		removeAllViews();
		//draw top pic
		calculateMinLine(p);
		View topItem = LayoutInflater.from(getContext()).inflate(R.layout.top_picture_item, null);
		topItem = setupItemView(topItem, p, true, null);
		View clickView = topItem.findViewById(R.id.clickableView);
		clickView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Index -1 marks the top picture for onItemClicked.
				onItemClicked(p, -1);
			}
		});
		this.addView(topItem, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, topHeight - ROW_MAGRIN));
		
		
		LinearLayout main = new LinearLayout(getActivity());
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams mainLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, childsContainerH);
		// The weight lets the grid container take any height the top item leaves over.
		mainLayout.weight = 1;
		//addView
		this.addView(main, mainLayout);
		
		// The height left after each row's margin, split evenly; a 840 px container with 2 rows
		// gives (840 - 20) / 2 = 410 px per row.
		int ih = (childsContainerH - (rows * ROW_MAGRIN)) / rows;
		
		int iw = w / cols;
		
		// The second condition stops adding rows once every child is placed, so no empty rows
		// appear.
		for(int row = 0; row < rows && row *cols < childs.size(); row++) {
			LinearLayout lLayout = new LinearLayout(getActivity());
			lLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ih);
			if(row > 0) {
				params.topMargin = ROW_MAGRIN;
			}
			main.addView(lLayout, params);
			for(int col = 0; col < cols; col++) {
				//find pic at index
				int index = row * cols + col;
				if(index < childs.size()) {
					final Picture ic = childs.get(index);
					View item = LayoutInflater.from(getContext()).inflate(R.layout.picture_item, null);
					item = setupItemView(item, ic, false, null);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iw, LayoutParams.MATCH_PARENT);
					item.setLayoutParams(lp);
					final int pos = index;
					View cv = item.findViewById(R.id.clickableView);
					cv.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onItemClicked(ic, pos);
						}
					});
					lLayout.addView(item, iw, ih);
					
					
					cv.setOnLongClickListener(new OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							onLongItemClicked(ic, pos);
							// Returning false does not consume the long press, so the view may
							// still deliver a click when it is released.
							return false;
						}
					});
				}
			}
			
		}
		this.setOrientation(LinearLayout.VERTICAL);
		invalidate();
	}
	
	
	
	/**
	 * Reads this.rows, so it needs a grid calculation to have run first. Portrait always uses 30
	 * %. Landscape uses 52 %, 34 % or 33 % for one, two, or three or more child rows.
	 */
	public int percentHeightOfTopPicture()
	{
		boolean portrait = getActivity().isPortrait();
		int percentOfHeight = 30;
		
		int rows = this.rows - 1;
		
		if(!portrait)
		{
			if(rows == 1){		//1 row
				percentOfHeight = 52;
			}else if(rows == 2){ 		//2 rows
				percentOfHeight = 34;
			}else{					//3 rows
				percentOfHeight = 33;
			}						
		}
		
		return percentOfHeight;
	}
	
	/**
	 * Replaces only child 0, the top item, and keeps the grid of children. It relies on the layout
	 * drawDetail builds and on the rows from its last grid calculation. Unlike drawDetail, it does
	 * not update currentPicture.
	 */
	public void changeTopPic(final Picture picture)
	{ 
		removeViewAt(0);
		int topHeight = getMeasuredHeight();
		
		int percentOfHeight = percentHeightOfTopPicture();
		
		
		topHeight = topHeight / 100 * percentOfHeight;
		
		View topItem = LayoutInflater.from(getContext()).inflate(R.layout.top_picture_item, null);
		topItem = setupItemView(topItem, picture, true, null);
		View clickView = topItem.findViewById(R.id.clickableView);
		clickView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClicked(picture, -1);
			}
		});
		this.addView(topItem, 0,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, topHeight - ROW_MAGRIN));
	}
	
	/**
	 * Detail-mode grid shape; rows always counts one extra row for the top picture. A count of
	 * zero falls into the "<= 6" branch in portrait and the "<= 8" branch in landscape.
	 */
	private void calRowsNCols(int childs)
	{
		boolean portrait = getActivity().isPortrait();
		if(portrait)
		{
			Log.d("Draw with portrait mode");
			if(childs == 1) {
				this.cols = 1;
				this.rows = 2;
			} else if (childs == 2) {
				this.cols = 2;
				this.rows = 2;
			} else if (childs == 3) {
				this.cols = 3;
				this.rows = 2;
			} else if (childs <= 6) {
				this.cols = 3;
				this.rows = 3;
			} else if(childs <= 8) {
				this.cols = 4;
				this.rows = 3;
			} else if(childs <= 12) {
				this.cols = 4;
				this.rows = 4;
			} else {
				this.cols = 5;
				// Rows of children plus the top picture's row, with room for a partial last row.
				this.rows = childs / cols + (childs % cols <= 0 ? 2 : 3);
				Log.d("row is "+Integer.toString(this.rows));
			}
			Log.d("Draw with portrait mode, rows:" + rows + ", columns: " + cols);
		} 
		else //Landscape
		{
			if(childs == 1) {
				this.cols = 1;
				this.rows = 2;
			} else if (childs == 2) {
				this.cols = 2;
				this.rows = 2;
			} else if (childs == 3) {
				this.cols = 3;
				this.rows = 2;
			} else if (childs == 4) {
				this.cols = 4;
				this.rows = 2;
			} else if (childs == 5) {
				this.cols = 5;
				this.rows = 2;
			} else if (childs == 6) {
				this.cols = 6;
				this.rows = 2;
			} else if(childs <= 8) {
				this.cols = 4;
				this.rows = 3;
			} else if(childs <= 12) {
				this.cols = 6;
				this.rows = 3;
			} else {
				this.cols = 6;
				// For example, 13 children in landscape give 13 / 6 + 2 = 4 rows, so the grid
				// below the top picture has 3 rows of 6.
				this.rows = childs / cols + (childs % cols <= 0 ? 1 : 2);
			}

			
			Log.d("Draw with landscape mode, rows:" + rows + ", columns: " + cols);
		}
	}
	
	/**
	 * Album-mode grid shape, with no extra top row; past 12 albums, rows is the ceiling of count /
	 * cols, so 13 albums in portrait give 3 + 1 = 4 rows of 4.
	 */
	private void calRowsNColsAlbumMode(int childs)
	{
		boolean portrait = getActivity().isPortrait();
		if(portrait) {
			if(childs == 1) {
				this.cols = 1;
				this.rows = 1;
			} else if (childs == 2) {
				this.cols = 2;
				this.rows = 1;
			} else if (childs == 3) {
				this.cols = 3;
				this.rows = 1;
			} else if (childs <= 6) {
				this.cols = 3;
				this.rows = 2;
			} else if(childs <= 8) {
				this.cols = 4;
				this.rows = 2;
			} else if(childs <= 12) {
				this.cols = 4;
				this.rows = 3;
			} else {
				this.cols = 4;
				this.rows = childs / cols + (childs % cols <= 0 ? 0 : 1);
			}
		} else {
			if(childs == 1) {
				this.cols = 1;
				this.rows = 1;
			} else if (childs == 2) {
				this.cols = 2;
				this.rows = 1;
			} else if (childs == 3) {
				this.cols = 3;
				this.rows = 1;
			} else if (childs <= 6) {
				this.cols = 3;
				this.rows = 2;
			} else if(childs <= 8) {
				this.cols = 4;
				this.rows = 2;
			} else if(childs <= 12) {
				this.cols = 6;
				this.rows = 2;
			} else {
				this.cols = 6;
				this.rows = childs / cols + (childs % cols <= 0 ? 0 : 1);
			}
		}
			
	}
	/**
	 * Draw the albums of an account
	 * 
	 * */
	public void drawAlbum(final String accountId) {
		Log.d("Draw albums with account id: " + accountId);
		currentPicture = null;
		currentAccountId = accountId;
		// Album captions don't keep the line count of a detail page drawn before.
		minLine = 1;
		removeAllViews();
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		// Stays hidden while the grid is rebuilt and is shown again at the end.
		setVisibility(View.INVISIBLE);
		//Album
		List<Picture> albums = getStorage().getAlbums(currentAccountId);
		for(Picture picture: albums)
			Log.d("Album id: " + picture.getTitle());
		calRowsNColsAlbumMode(albums.size());
		final int cols = this.cols;
		final int rows = this.rows;
		// Cells split the view's current size; with one album the cell is halved so the single
		// item doesn't fill the screen.
		int itemHeight = getHeight() / rows;
		int itemWidth = getWidth() / cols;
		
		if(albums.size() == 1) {
			itemHeight = itemHeight / 2;
			itemWidth = itemWidth / 2;
		}
		
		// Each row gives up its share of the margins between the rows.
		if(rows > 1)
			itemHeight = itemHeight - ((rows - 1) * ROW_MAGRIN) / rows;
		Log.d("Draw albums cols " + cols + ", rows:" + rows);
		
		LinearLayout lLayout = new LinearLayout(getContext());
		lLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		lLayout.setLayoutParams(dParams);
		for(int row = 0; row < rows && row * cols < albums.size(); ++row) {
			 LinearLayout l = new LinearLayout(getActivity());
			 l.setOrientation(LinearLayout.HORIZONTAL);
			 LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			 if(row > 0) {
				 aParams.topMargin = ROW_MAGRIN;
			 }
			 
			 if(albums.size()==1){
				 l.setGravity(Gravity.CENTER_HORIZONTAL);
			 }
			 
			 for(int col =0; col < cols; col++) {
				 int index = row * cols + col;
				 // Used only in the log message below.
				 int maxIndex = (row + 1) * cols - 1;
				 Log.d("Max index of row  is"+maxIndex);
				 if(index  < albums.size()) {
					 final Picture p = albums.get(index);
					 Log.d("Drawn albums" + p.getId());
					 View item = LayoutInflater.from(getContext()).inflate(R.layout.picture_item, null);
					 item = setupItemView(item, p, false, new OnViewResizedListener() {
						 @Override
						public void onAfterResized(View view) {
							// After the image is sized, the item drops its fixed cell size and
							// wraps its content.
							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							view.setLayoutParams(p);
						}
					 });
					 // The width is one pixel less than the cell.
					 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth - 1, itemHeight);
					 item.setLayoutParams(lp);
					 final int pos = index;
					 View cv = item.findViewById(R.id.clickableView);
					 cv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								onItemClicked(p, pos);
							}
					 });
					 l.addView(item);
				 } else {
					 Log.d("Add fake view...");
				 }
			 }
			 l.setLayoutParams(aParams);
			 lLayout.addView(l);
		}
		this.addView(lLayout);
		invalidate();
		setVisibility(View.VISIBLE);
	}
	
	
	
	
	/**
	 * isText picks the picture's text for the top item and its caption for grid items. Captions
	 * start INVISIBLE when they will be shown, or GONE when they won't, and the image starts
	 * INVISIBLE. After the image reports its first size, the posted step makes them visible, makes
	 * the image a square of loadedWidth + PADDING, and then calls onResized if one was given.
	 */
	protected View setupItemView(View item, Picture p, boolean isText,final OnViewResizedListener onResized) {
		final ResizeImageView image = (ResizeImageView)item.findViewById(R.id.picture);
		final TextView captionTop = (TextView)item.findViewById(R.id.captionTop);
		final TextView captionBottom = (TextView)item.findViewById(R.id.captionBottom);
		final View view = item;
		FunctionBar fbar = getActivity().getFunctionBar();
		final boolean showText = fbar != null && fbar.showText();
		final boolean showTextTop = fbar != null && "top".equals(fbar.getCaptionPosition());
		Log.d("minLine: "+ minLine);
		captionBottom.setMinLines(minLine);
		captionTop.setMinLines(minLine);
		captionTop.setText(isText ? p.getText() : p.getCaption());
		captionBottom.setText(isText ? p.getText() : p.getCaption());
		captionBottom.setVisibility(showText && !showTextTop ? INVISIBLE : View.GONE);
		captionTop.setVisibility(showTextTop && showText ? INVISIBLE : View.GONE);
		image.setVisibility(View.INVISIBLE);
		image.setPicture(p);
		image.setOnSizeChanged(new ResizeImageView.OnSizeChanged() {
			// Per item, so the reveal-and-resize step runs only once even though later size
			// changes call this again.
			boolean done = false;
			@Override
			public void onChanged(int w, int h) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(!done){
							Log.d("Image parent w: " + view.getWidth() + ", h: " + view.getHeight());
							
							int loadedWidth = image.getLoadedW();
							Log.d("Image loaded w: "+loadedWidth+" view w: " + image.getWidth() + " height: " + image.getHeight());
							
							done = true;
							captionBottom.setVisibility(showText && !showTextTop ? VISIBLE : View.GONE);
							captionTop.setVisibility(showTextTop && showText ? VISIBLE : View.GONE);
							
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(loadedWidth + ResizeImageView.PADDING, loadedWidth + ResizeImageView.PADDING);
							image.setLayoutParams(lp);
							
							image.setVisibility(VISIBLE);
							if(onResized != null) {
								onResized.onAfterResized(view);
							}
						}
					}
				});
			}
		});
		return item;
	}
	
	public BaseActivity getActivity() {
		// The context must be a BaseActivity, or the cast fails.
		return (BaseActivity)getContext();
	}
	
	protected int pictureItemLayoutId() {
		return R.layout.picture_item;
	}
	
	/**
	 * Empty hook for subclasses; index is the child's grid position, or -1 for the top picture.
	 */
	protected void onItemClicked(Picture p, int index) {
		
	}
	
	protected void onLongItemClicked(Picture p, int index) {
		
	}
	
	private interface OnViewResizedListener {
		void onAfterResized(View view);
	}
	
	public boolean isShowAlbum() {
		return !TextUtils.isEmpty(currentAccountId);
	}
	
	public Picture getCurrentPicture() {
		return currentPicture;
	}
	
	IStorage getStorage() {
		return getActivity().getStorage();
	}
}
