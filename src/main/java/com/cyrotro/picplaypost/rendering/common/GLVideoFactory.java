/*
 * Turns a PPPFrameInstance into a GLFrameInputInfo for video rendering. A constructor fixes three
 * things: the output size, the scale from frame units to output pixels, and the frameRect the
 * frame occupies, optionally centered in a square canvas. createRendererInfo then builds the
 * output settings and picks and sizes a watermark. It maps each placeholder through the inherited
 * transforms, attaches music, and finally draws the overlay in renderFrameBitmap. The watermark
 * fields are instance state written by createRendererInfo, so they carry over if it runs again on
 * the same factory.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.WatermarkUtils;

import java.io.File;
import java.util.ArrayList;

public class GLVideoFactory extends GLVideoFactoryBase
{

	private static final String TAG = GLVideoFactory.class.getSimpleName();
	private PPPFrameInstance frameInstance;
	private BitmapManager bitmapManager;

	/**
	 * Used with PorterDuff CLEAR to cut transparent holes for slots whose media is loaded.
	 */
	private Paint clearPaint = new Paint();
	private Paint fillPaint = new Paint();	
	/**
	 * Written by createRendererInfo and handed to GLOutputInfo; the constructors leave it unset.
	 */
	private Bitmap watermarkBitmap;
	private PointF watermarkPosition;
	private int[] scaledSize;
	private boolean useSharedWatermark;
	private boolean finalOutput;
	private boolean saveToGallery;

	/**
	 * Scales the frame uniformly with no padding: the output size is the floor of frame size times
	 * scale, so a 720×1280 frame at 1.5 gives 1080×1920, and frameRect starts at the origin.
	 * useSharedWatermark and saveToGallery keep their false defaults here. As a result,
	 * createRendererInfo writes to a temp path and takes the secondary watermark.
	 */
	public GLVideoFactory(Context context, PPPFrameInstance frameInstance, float scale)
	{
		this.context = context;
		this.frameInstance = frameInstance;
		this.frameWidth = this.frameInstance.getWidth();
		this.frameHeight = this.frameInstance.getHeight();
		this.scale = scale;

		this.outputWidth = (int)Math.floor((double)frameWidth * this.scale);
		this.outputHeight = (int)Math.floor((double)frameHeight * this.scale);
		
		this.frameRect = new Rect(0, 0, this.outputWidth, this.outputHeight);			

		this.initPaints();
	}

	/**
	 * For final output the size comes from the aspect ratio's export dimensions, and scale is
	 * derived from width alone: export width 1080 over frame width 720 gives 1.5. Otherwise the
	 * aspect ratio's own size is used at scale 1.
	 */
	public GLVideoFactory(Context context, PPPFrameInstance frameInstance, boolean padToSquare, boolean saveToGallery, boolean finalOutput)
	{
		this.context = context;
		this.frameInstance = frameInstance;
		this.finalOutput = finalOutput;
		
		this.useSharedWatermark = true;
		
		this.saveToGallery = saveToGallery;
		
		this.frameWidth = frameInstance.getWidth();
		this.frameHeight = frameInstance.getHeight();

		if(this.finalOutput)
		{
			this.outputWidth = frameInstance.getAspectRatio().getExportWidth();
			this.outputHeight = frameInstance.getAspectRatio().getExportHeight();
			this.scale = this.outputWidth / (float)this.frameWidth;
		}
		else
		{
			this.outputWidth = frameInstance.getAspectRatio().getWidth();
			this.outputHeight = frameInstance.getAspectRatio().getHeight();
			this.scale = 1;
			
			// With padding and the "16:9" label, the width is pinned to 1080 and the height
			// follows the same scale: a frame width of 540 gives scale 2.0, doubling the aspect
			// height.
			if(padToSquare == true && frameInstance.getAspectRatio().getLabel().equals("16:9"))
			{  
				this.outputWidth = 1080;
				this.scale = this.outputWidth / (float)this.frameWidth;
				this.outputHeight =(int)(frameInstance.getAspectRatio().getHeight() * this.scale);
			}
		}		

		// Centers the frame in a square of the larger side. For example, 1080×1920 becomes a
		// 1920×1920 canvas with offsetX (1920−1080)/2 = 420 and offsetY 0, so frameRect is (420,
		// 0, 1500, 1920). Every transform in GLVideoFactoryBase adds this offset.
		if(padToSquare == true && this.outputWidth != this.outputHeight)
		{
			int size = Math.max(this.outputHeight, this.outputWidth);

			float offsetX = (float) (size - this.outputWidth) / 2;
			float offsetY = (float) (size - this.outputHeight) / 2;
			// frameRect is built from the unpadded size; outputWidth and outputHeight are
			// overwritten with the square size only afterward.
			this.frameRect = new Rect((int) offsetX, (int) offsetY, (int) (offsetX + this.outputWidth), (int) (offsetY + this.outputHeight));
			this.offset = new PointF(offsetX, offsetY);

			this.outputWidth = size;
			this.outputHeight = size;
		}
		else
		{
			this.frameRect = new Rect(0, 0, this.outputWidth, this.outputHeight);
		}

		this.initPaints();
	}	

	/**
	 * Must run after frameRect is set, since it logs frameRect.toShortString(); both constructors
	 * call it last.
	 */
	private void initPaints()
	{
		Log.d(TAG, "Frame size -> Width: " + this.frameWidth + " Height: " + this.frameHeight);
		Log.d(TAG, "Output image scale: " + this.scale);
		Log.d(TAG, "Output image -> Width: " + this.outputWidth + " Height: " + this.outputHeight);
		Log.d(TAG, "vFrameRect -> " + this.frameRect.toShortString());

		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setStyle(Paint.Style.FILL);	

		// Alpha 0 plus CLEAR mode makes drawn pixels fully transparent instead of painted.
		this.clearPaint.setAlpha(0);
		this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		this.clearPaint.setAntiAlias(true);

		this.bitmapManager = PicPlayPostModule.getInstance().createBitmapManager();
	}	

	  /**
	   * Builds the renderer input in a fixed order: output size and path, watermark, placeholder
	   * list, song, then the overlay bitmap. The frame's first primary placeholder must be
	   * non-null, since its watermarks and bounds drive the watermark setup.
	   */
	  public GLFrameInputInfo createRendererInfo()
	  {
	    long init = System.currentTimeMillis();
	    
	    ApplicationState appState = (ApplicationState)this.context.getApplicationContext();
	    GLFrameInputInfo rendererInfo = new GLFrameInputInfo();
	    GLOutputInfo output = new GLOutputInfo();
	    rendererInfo.width = this.outputWidth;
	    rendererInfo.height = this.outputHeight;
	    rendererInfo.setFrameRate(PPPFrame.FRAME_RATE);	   
	    
	    output.setWidth(this.outputWidth);
	    output.setHeight(this.outputHeight);
	    
	    // A gallery save gets a fresh timestamped path; otherwise the temp path is reused, and any
	    // file already there is deleted first.
	    if(this.saveToGallery)
	    {
	    	output.setOutputPath(PPPShareFileUtils.createTimestampedVideoPath());
	    }
	    else
	    {
	    	output.setOutputPath(PPPShareFileUtils.prepareVideoTempPath());
		    
		    File outputPath = new File(output.getOutputPath());
		    if(outputPath.exists())
		    {
		    	outputPath.delete();
		    }
	    }  
	    
	    PPPPlaceholderInstance placeholderShared = this.frameInstance.getFirstPrimaryPlaceholder();
	    
	    // Either cache flag switches from the bundled logo to the watermark text carried by the
	    // placeholder.
	    boolean personalWatermark = ApplicationCache.getInstance().getBoolean("personal_watermark") || ApplicationCache.getInstance().getBoolean("PRO.EDITING");
	    PPPWatermark watermark;
	    
	    // With the shared watermark (second constructor), the personal flag chooses between
	    // secondary and primary watermark; the scale-only constructor always takes the secondary
	    // one.
	    if(this.useSharedWatermark)
	    {
	    	if(personalWatermark)
	    	{
	    		watermark = placeholderShared.getSecondaryWatermark();
	    	}
	    	else
	    	{
	    		watermark = placeholderShared.getWatermark();
	    	}	    	
		}
	    else
	    {
	    	watermark = placeholderShared.getSecondaryWatermark();
	    }	    
	   	    
	    if(personalWatermark)
	    {
	    	// A personal watermark whose text equals the default text resource gets no new bitmap
	    	// here, leaving the field as it was.
	    	if(!watermark.getText().equalsIgnoreCase(this.context.getText(R.string.text_watermark).toString()))
	    	{
	    		this.watermarkBitmap = WatermarkUtils.createWatermarkBitmap(context, scale, watermark);
	    	}
		}
	    else
	    {
	    	// The bundled logo is decoded and resized to the size computeSize returns for this
	    	// aspect label and frameRect. Index 1 of that result is used as the width and index 0
	    	// as the height.
	    	this.watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_logo);
	    	
	    	if(this.useSharedWatermark)
	    	{
	    		this.scaledSize = this.bitmapManager.computeSize(frameInstance.getAspectRatio().getLabel(), frameRect.height(), frameRect.width(), this.watermarkBitmap.getWidth() / this.watermarkBitmap.getHeight(), this.context);
	    	}
	    	else
	    	{
	    		this.scaledSize = this.bitmapManager.computeSize(frameInstance.getAspectRatio().getLabel(), frameRect.height(), frameRect.width(), this.watermarkBitmap.getWidth() / this.watermarkBitmap.getHeight(), this.context);
	    	}	    	
	    	
	    	this.watermarkBitmap = Bitmap.createScaledBitmap(this.watermarkBitmap, this.scaledSize[1], this.scaledSize[0], false);
	    }
	    
	    // Falls back to a 1×1 ARGB_8888 bitmap, which starts fully transparent, so the output
	    // always gets a non-null watermark with real dimensions.
	    if (this.watermarkBitmap == null)
	    {
	      this.watermarkBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	    }	  
	   
	    // The watermark is positioned against the shared placeholder's bounds, mapped into output
	    // pixels, and frameRect.
	    RectF placeholderRect = transformRect(placeholderShared.getBounds());
	    
	    if(personalWatermark == true)
	    {
	    	if(this.finalOutput)
	    	{
	    		this.watermarkPosition = WatermarkUtils.getWatermarkPosInFrame(watermark, this.watermarkBitmap, placeholderRect, this.frameRect, this.frameInstance);
	    	}
	    	else
	    	{
	    		this.watermarkPosition = WatermarkUtils.getWatermarkPosInFrame(watermark, this.watermarkBitmap, placeholderRect, this.frameRect, this.frameInstance);
	    	}	    	
	    }
	    else
	    {
	    	if(this.finalOutput)
	    	{
	    		this.watermarkPosition = WatermarkUtils.getWatermarkPosInFrame(watermark, this.watermarkBitmap, placeholderRect, this.frameRect, this.frameInstance);
	    	}
	    	else
	    	{
	    		this.watermarkPosition = WatermarkUtils.getWatermarkPosInFrame(watermark, this.watermarkBitmap, placeholderRect, this.frameRect, this.frameInstance);
	    	}	    	
	    }	    
	    
	    output.setWatermarkPosition(this.watermarkPosition);
	    output.setWatermarkBitmap(this.watermarkBitmap); 
	    output.setWatermarkWidth(this.watermarkBitmap.getWidth());
	    output.setWatermarkHeight(this.watermarkBitmap.getHeight());
	      	    
	    rendererInfo.setOutput(output);
	    rendererInfo.setUri(appState.getVideoUri());
	    rendererInfo.setRotation(appState.getRotation());
	    
	    // Placeholders are processed in sorted order, and the loop counter becomes each entry's
	    // index, so index reflects sort position.
	    ArrayList<PPPPlaceholderInstance> placeholdersInstances = RenderingInfoFactory.sortPlaceholdersByOrder(this.frameInstance.getPlaceholders());
	    ArrayList<GLPlaceholderInfo> placeholdersInfo = new ArrayList<GLPlaceholderInfo>();
	    
	    for(int i = 0; i < placeholdersInstances.size(); i++)
	    {
	    	PPPPlaceholderInstance placeholderInstance = placeholdersInstances.get(i);
	    	// Slots without loaded media leave this null and still add it, so the list length
	    	// equals the frame's placeholder count.
	    	GLPlaceholderInfo placeholderData = null;
	    	
	    	if(placeholderInstance.isMediaLoaded())
	    	{
	    		// Video media becomes a path-based entry with source type 0 and the media bitmap
	    		// as its thumbnail, plus layer, timestamp, animation flag, and the instance's
	    		// moving state as locked. Still images carry the bitmap itself.
	    		if(placeholderInstance.getMedia().isVideo())
	        	{
	        		placeholderData = new GLPlaceholderInfo(i, placeholderInstance.getMedia().getPath(), 0, placeholderInstance.getMedia().getBitmap());
	        		placeholderData.setLayer(placeholderInstance.getMedia().getSettings().getLayer());
	        		placeholderData.setTimestamp(placeholderInstance.getMedia().getTimestamp());
	        		placeholderData.setAnimated(placeholderInstance.getMedia().isAnimated());
	        		placeholderData.setLocked(placeholderInstance.isMoving());
	        	}
	        	else
	        	{
	        		placeholderData = new GLPlaceholderInfo(i, placeholderInstance.getMedia().getBitmap());
	        		placeholderData.setVisible(false);
	        		placeholderData.setAnimated(false);	        		
	        	}
	        	 
	    		// Loaded media must have a non-null bitmap, since both kinds read their size from
	    		// it.
	    		placeholderData.setWidth(placeholderInstance.getMedia().getBitmap().getWidth());
	    		placeholderData.setHeight(placeholderInstance.getMedia().getBitmap().getHeight());
	        	placeholderData.setRotation(placeholderInstance.getMedia().getRotation());
	        	// Media scale is multiplied by the factory scale to reach output pixels: 0.8 at
	        	// factory scale 1.5 gives 1.2.
	        	placeholderData.setScale(placeholderInstance.getMedia().getScale() * this.scale);
	    		RectF imageBounds = transformRect(placeholderInstance.getBounds());	    			    			
	    		imageBounds.top -= (int)(0 * this.scale);
	    		imageBounds.left -= (int)(0 * this.scale);
	    		imageBounds.right += (int)(0 * this.scale);
	    		imageBounds.bottom += (int)(0 * this.scale);
	    		
	    		placeholderData.setBounds(imageBounds);
	    		// The center goes through the same scale-and-offset mapping as the bounds, so both
	    		// land inside the padded canvas.
	    		placeholderData.setPosition(transformPoint(placeholderInstance.getMedia().getCenter()));
	    		// Overwrites the visibility set in the still-image branch, so both kinds end up
	    		// with the settings' visibility.
	    		placeholderData.setVisible(placeholderInstance.getMedia().getSettings().isVisible());
	    		placeholderData.setLabel(placeholderInstance.getMedia().getSettings().getLabel());
	    	}
	    		    	
	    	placeholdersInfo.add(placeholderData);
	    }	        	    	    
	   	    
	    rendererInfo.setPlaceholders(placeholdersInfo);
	    
	    // Without music the song keeps its default values, but a song object is always attached.
	    GLSongInfo song = new GLSongInfo();
	    
	    if(appState.getMediaManager().hasMusic())
	    {
	    	song.setEnabled(true);	    	
	    	song.setPath(appState.getMediaManager().getMusic().getPath());
	    	song.setDuration(appState.getMediaManager().getMusic().getDuration());
	    	song.setStartTime(appState.getMediaManager().getMusic().getStartTime());
	    	song.setEndTime(appState.getMediaManager().getMusic().getEndTime());
	    }
	    	    
	    rendererInfo.setSong(song);	    	   
	    
	    // The overlay is drawn last and depends only on the frame instance and the size fields.
	    rendererInfo.setBitmap(this.renderFrameBitmap());
	    
	    Log.d(TAG, "Renderer Info created in " + (System.currentTimeMillis() - init) + "ms");
	    
	    return rendererInfo;
	  }
	
	  /**
	   * Draws the overlay at full output size. The whole canvas is filled white, and the frame
	   * background is drawn inside frameRect only, so square padding stays white. Then one rounded
	   * rectangle is drawn per placeholder, with the corner radius scaled to output pixels.
	   */
	  private Bitmap renderFrameBitmap()
	  {
	    Bitmap bitmap = Bitmap.createBitmap(this.outputWidth, this.outputHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawColor(Color.WHITE);
	    canvas.drawRect(frameRect, this.frameInstance.getBackground().getPaint());

	    // Uses the frame's stored placeholder order, not the sorted order used for the info list.
	    for(PPPPlaceholderInstance placeholderInstance : this.frameInstance.getPlaceholders())
	    {	    	
	    	RectF bounds = transformRect(placeholderInstance.getBounds());
	 
	    	// With a border thickness above zero, each edge moves inward by 2 pixels, since
	    	// subtracting -2 from top adds 2: bounds (10, 10, 110, 110) become (12, 12, 108, 108).
	    	// With zero thickness the bounds are unchanged.
	    	int thickness = this.frameInstance.getThickness() > 0 ? -2 : 0;	    	
	    	
	    	bounds.top -= thickness;
	    	bounds.left -= thickness;
	    	bounds.right += thickness;
	    	bounds.bottom += thickness;
	    	
	    	
	    	// Empty slots are filled with a colour taken from the placeholder; loaded slots are
	    	// cut to transparent pixels in the overlay.
	    	if(!placeholderInstance.isMediaLoaded())
	    	{
	    		this.fillPaint.setColor(placeholderInstance.getPosition());
		    	this.fillPaint.setAntiAlias(true);
				canvas.drawRoundRect(bounds, this.frameInstance.getCorners() * this.scale, this.frameInstance.getCorners() * this.scale, this.fillPaint);
	    	}
	    	else
	    	{
				this.clearPaint.setAntiAlias(true);
				canvas.drawRoundRect(bounds, this.frameInstance.getCorners() * this.scale, this.frameInstance.getCorners() * this.scale, this.clearPaint);
				
	    	}	    			    	  	  	
	    }	    
	           
	    return bitmap;
	  }	  

	public PPPFrameInstance getFrameInstance()
	{
		return this.frameInstance;
	}

}
