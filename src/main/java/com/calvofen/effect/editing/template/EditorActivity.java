/*
 * Shows one picture full-screen and lets the user keep a single hue band in color while the rest
 * of the image turns gray, then save or share the result. onCreate reads the intent and loads the
 * image through readImage: by content URI for request code 1, by file path for 0. Loading
 * downsamples the image with returnScaledResource, rotates it by its EXIF orientation, scales it
 * to the screen through calculateFactor and stores it in currentBitmap. Each color button in
 * onClick starts a FilterImage task that runs doSaturation on currentBitmap off the UI thread, and
 * reset shows currentBitmap again. Saving and sharing work from the ContentLayout view rather than
 * the bitmap, and openCloseSubMenu swaps the main and colors menus, which onBackPressed also uses
 * before leaving.
 */
package com.calvofen.effect.editing.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import helpers.AdHelper;
import helpers.CustomDialog;
import helpers.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as its own click listener for every button wired in initViews; onClick dispatches on the
 * view id.
 */
public class EditorActivity extends Activity implements View.OnClickListener
{
	/**
	 * Reference to this activity, used by doFilter to create the inner FilterImage task.
	 */
	private EditorActivity _EditorActivity;
	/**
	 * Display size in pixels, read once in onCreate before any image is loaded; the sampling,
	 * centering and scaling math all depend on it being set first.
	 */
	int ScreenWidth,ScreenHeight;
	ImageView pictureImageView,buttonC1,buttonC2,buttonC3,buttonC4,buttonC5,buttonC6,colorsButton,saveButton,shareButton,backButton,resetButton;
	RelativeLayout ContentLayout;
	Context context;
	/**
	 * _ChangesMade is set by any color button and cleared by reset and save; it decides whether
	 * onBackPressed asks for confirmation.
	 */
	boolean _ChangesMade=false,filterOn=false;
	/**
	 * Path taken from the intent; both readImage variants read EXIF rotation from it, and request
	 * code 0 also loads the file from it.
	 */
	String selectedImagePath;
	/**
	 * The scaled, rotated, unfiltered picture. Every filter starts from it, so filters replace
	 * each other instead of stacking, and reset simply shows it again.
	 */
	Bitmap currentBitmap;
	
	private RelativeLayout banner;
	/**
	 * True while the colors menu is showing in place of the main menu.
	 */
	boolean colorsOpened=false;
	/**
	 * matrix is scratch space for both readImage variants and for the translation in onCreate;
	 * resetMatrix stays the identity and is used to clear it.
	 */
	Matrix matrix  = new Matrix();
	Matrix resetMatrix = new Matrix();
	/**
	 * Top-left offsets that center the final bitmap on screen, written by readImage(Uri) and
	 * applied as a translation in onCreate.
	 */
	private float centarW,centarH;
	LinearLayout mainMenu,colorsMenu;
	
	/**
	 * Progress dialog shared with FilterImage: created in onPreExecute, then dismissed and nulled
	 * in onPostExecute.
	 */
	public ProgressDialog pDialog;  
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
	
		// initViews must run before readImage, which writes to pictureImageView.
		initViews();
		context=this;
		_EditorActivity=this;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    ScreenWidth=dm.widthPixels;
	    ScreenHeight=dm.heightPixels;
	    Log.v("SCREEN_DIM", "w = "+ScreenWidth +", h = "+ScreenHeight);
	 
	   
	    Intent intent = getIntent(); 
	    selectedImagePath = intent.getStringExtra("selectedImagePath"); 
	    // A missing request code defaults to 1, the content-URI path.
	    int reqCode = intent.getIntExtra("requestCode", 1);
	    Uri imageUri = intent.getParcelableExtra("imageUri");
	    if (reqCode==1)
	    {
		    // Paths containing http are not loaded here; only the toast is shown and currentBitmap
		    // stays null, which doFilter later checks for.
		    if(!checkIfImageIsURL(selectedImagePath)){
			    setRequestedOrientation(
			            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    	readImage(imageUri);
			    // Rebuilds the matrix as a pure translation by the offsets readImage just
			    // computed, for example (0, 600) for a 1080x720 picture on a 1080x1920 screen.
			    matrix.set(resetMatrix);
			    matrix.postTranslate(centarW, centarH);
			    pictureImageView.setImageMatrix(matrix);
		    }
		    else{
		    	Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
		    }
	    }
	    else if (reqCode==0)
	    {
	    	// File-path variant; it leaves the matrix at identity, so this line only clears any
	    	// earlier matrix from the view.
	    	readImage();
	    	pictureImageView.setImageMatrix(matrix);
	    }
	    // Runs for every request code; if loading failed, currentBitmap is null and the view is
	    // left empty.
	    pictureImageView.setImageBitmap(currentBitmap);
    }
    
    private boolean checkIfImageIsURL(String selectedImagePath) {
		// Any path containing the substring http counts as remote, wherever in the path it
		// appears.
		return selectedImagePath.contains("http");
	}

    /**
     * Decodes the image at pictureURI at a reduced size. A bounds-only pass reads its dimensions,
     * calculateInSampleSize picks a divisor, and a second pass decodes the pixels. The stream is
     * opened twice because the first decode consumes it. Any failure is caught and gives a null
     * return, including a URI that cannot be opened or a decode that yields null and so throws at
     * the size log.
     */
    private Bitmap returnScaledResource(Uri pictureURI,float rotationAngle)
    {
    	Bitmap bmp=null;
    	Log.v("BMP_TEST", "lalalalalala");
        try 
        { 
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();         
            bmpFactoryOptions.inJustDecodeBounds = true; 
            InputStream stream = getContentResolver().openInputStream(pictureURI);
            BitmapFactory.decodeStream(stream, null, bmpFactoryOptions); 
            stream.close();

            // For a 4000x3000 image on a 1080x1920 screen at angle 0, this gives
            // max(floor(3000/1920), floor(4000/1080)) = 3.
            bmpFactoryOptions.inSampleSize=calculateInSampleSize(bmpFactoryOptions, ScreenWidth,ScreenHeight,rotationAngle);
            Log.v("BMP_TEST", "returnScaledResource(), options w = "+bmpFactoryOptions.outWidth+", options h = "+bmpFactoryOptions.outHeight);
            Log.v("BMP_TEST", "returnScaledResource(), screen w = "+ScreenWidth+", screen h = "+ScreenHeight);
            // Applies only when a side reaches the screen size; smaller images have already
            // received a sample size of 1.
            if (bmpFactoryOptions.outHeight >= ScreenHeight || bmpFactoryOptions.outWidth >= ScreenWidth)
            {
            	// round the sample size up to the next power of two
            	if (!isPowerOfTwo(bmpFactoryOptions.inSampleSize))
            	{
            		// Computes 2^ceil(log2 n), so 3 becomes 4 and 5 becomes 8; the example above
            		// therefore decodes at 1000x750.
            		bmpFactoryOptions.inSampleSize = (int) Math.pow(2,Math.ceil(Math.log(bmpFactoryOptions.inSampleSize)/Math.log(2)));
            	}
            }
            bmpFactoryOptions.inJustDecodeBounds = false;
            stream = getContentResolver().openInputStream(pictureURI);
            bmp =  BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
            stream.close();
            Log.v("BMP_TEST", "returnScaledResource(), again bmp w = "+bmp.getWidth()+", bmp h = "+bmp.getHeight());
            
               
        }
        catch (Exception e) { Log.v("ERROR", e.toString()); bmp=null;} 

        return bmp;
    }
    
    /**
     * Halves x while it is even and above 1, and only a power of two ends at exactly 1. For
     * example, 12 stops at 3 and returns false; 0 and negative values also return false.
     */
    public boolean isPowerOfTwo(int x)
    {
        while (((x % 2) == 0) && x > 1)/* While x is even and > 1 */
            x /= 2;
        return (x == 1);
    }
    
    /**
     * Returns the larger whole-number ratio between an image side and the matching screen side, or
     * 1 if the image fits both ways. Ratios are floored, so an image less than twice the screen in
     * both directions gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,float angle) {
   
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;
    	Log.v("BMP_TEST", "calculateInSampleSize(), reqWidth = "+reqWidth +", reqHeight"+reqHeight);
    	Log.v("BMP_TEST", "calculateInSampleSize(), width = "+width +", height"+height);
    	
        if (height > reqHeight || width > reqWidth) 
        {
	        // A landscape image that will be rotated by 90 or 270 degrees is compared with swapped sides
        	if (height <width && (angle == 90 ||angle==270))
        	{
        		 // For example, 4000x3000 at 90 degrees compares 4000 with 1920 and 3000 with
        		 // 1080, giving max(2, 2) = 2.
        		 final int heightRatio = (int) Math.floor((float) width/ (float) reqHeight);
	             final int widthRatio = (int) Math.floor((float) height / (float) reqWidth);
	             inSampleSize =  (heightRatio > widthRatio ? heightRatio : widthRatio);
        	}
        	else if (height > width)
        	{
	             final int heightRatio = (int) Math.floor((float) height/ (float) reqHeight);
	             final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
	             inSampleSize =  (heightRatio > widthRatio ? heightRatio : widthRatio);
        	}
        	else 
        	{
	             final int heightRatio = (int) Math.floor((float) height/ (float) reqHeight);
	             final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
	             inSampleSize =  (heightRatio > widthRatio ? heightRatio : widthRatio);
        	}
	           
        }
        Log.v("BMP_TEST", "calculateInSampleSize(), inSampleSize = "+inSampleSize);
        return inSampleSize;
    }


	/**
	 * Looks up every view and registers this activity as the click listener, after AdHelper fills
	 * the banner. The reset button starts hidden and only appears once a color is chosen.
	 */
	void initViews(){
		banner = findViewById(R.id.banner_layout);
		AdHelper.getInstance(this).addBanner(banner);
		
		pictureImageView = findViewById(R.id.picture);
		ContentLayout = findViewById(R.id.Content_Layout);
		
		buttonC1 = findViewById(R.id.button_blue);
		buttonC1.setOnClickListener(this);
		
		buttonC2 = findViewById(R.id.button_cyan);
		buttonC2.setOnClickListener(this);
		
		buttonC3 = findViewById(R.id.button_green);
		buttonC3.setOnClickListener(this);
		
		buttonC4 = findViewById(R.id.button_yellow);
		buttonC4.setOnClickListener(this);
		
		buttonC5 = findViewById(R.id.button_red);
		buttonC5.setOnClickListener(this);
		
		buttonC6 = findViewById(R.id.button_magenta);
		buttonC6.setOnClickListener(this);
		
		resetButton = findViewById(R.id.reset_button);
		resetButton.setOnClickListener(this);
		resetButton.setVisibility(View.GONE);
		
		colorsButton = findViewById(R.id.colors_button);
		colorsButton.setOnClickListener(this);
		
		saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(this);
		
		shareButton = findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
		
		backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		
		mainMenu = findViewById(R.id.menu_layout);
		colorsMenu = findViewById(R.id.colorPickLayout);
	}
	
	/**
	 * Builds a new bitmap with the same size and config. Each pixel goes to HSV, only its
	 * saturation is changed by hue according to mode, and it is written back. Hue is in degrees
	 * from 0 to 360, and hue and value are kept, so desaturated pixels become a gray of the same
	 * brightness. HSVToColor yields fully opaque colors, so source alpha is not carried over. An
	 * unknown mode passes colors through the conversion unchanged apart from rounding.
	 */
	public Bitmap doSaturation(Bitmap bitmap,int mode) 
	{
	
		Bitmap bmOut = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), bitmap.getConfig());

		
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int pixel,R, G, B;

		float []hsv = new float[3];
		
		// Pixels are read and written one at a time with getPixel and setPixel, so the cost grows
		// with width times height; this is why the work runs in FilterImage.
		for (int x = 0; x < width; ++x) 
			{
			for (int y = 0; y < height; ++y) 
				{
				pixel = bitmap.getPixel(x, y);
	
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
	
				Color.RGBToHSV(R, G, B,hsv);
	
		
				switch (mode) 
					{
					case 0 : {
						
							// Mode 0 keeps hues strictly between 216 and 260 at full saturation,
							// halves saturation in the 211-216 and 260-265 fringes, and zeroes it
							// elsewhere. For example, hue 213 keeps half its saturation and hue
							// 100 turns gray.
							if (hsv[0] <= 216 ||  hsv[0]>=260)
								{
								if( (hsv[0]>=211 && hsv[0] <= 216) || (hsv[0]>=260 && hsv[0]<=265))
								{
									hsv[1] = 0.5f*hsv[1];
								}
								else{
									hsv[1] = 0;
								}
								}
							}break;
				
					// Same pattern: full color strictly between 156 and 205, with fringes at
					// 151-156 and 205-210.
					case 1 : {
						if (hsv[0] <= 156 || hsv[0]>=205)
							{
							if( (hsv[0]>=151 && hsv[0] <= 156) || (hsv[0]>=205 && hsv[0]<=210))
							{
								hsv[1] = 0.5f*hsv[1];
							}
							else
							{
							hsv[1] = 0;
							}
							}
						}break;
					// Full color strictly between 90 and 145, with fringes at 85-90 and 145-150.
					case 2 : {
						if (hsv[0] <= 90 ||  hsv[0]>=145)
							{
							if( (hsv[0]>=85 && hsv[0] <= 90) || (hsv[0]>=145 && hsv[0]<=150))
							{
								hsv[1] = 0.5f*hsv[1];
							}
							else
							{
							hsv[1] = 0;
							}
							}
						}break;
					// Full color strictly between 37 and 80, with fringes at 32-37 and 80-85.
					case 3 : {
							if (hsv[0] <= 37 ||  hsv[0]>=80)
								{
								if( (hsv[0]>=32 && hsv[0] <= 37) || (hsv[0]>=80 && hsv[0]<=85))
								{
									hsv[1] = 0.5f*hsv[1];
								}
								else
								{
								hsv[1] = 0;
								}
								}
							}break;
					// This band wraps around 0: hues below 25 or above 340 keep full color, 25-31
					// is halved, and the rest up to 340 is zeroed.
					case 4 : {
						if (hsv[0] >=25 && hsv[0]<=340) 
						{
							if( (hsv[0]>=25 && hsv[0] <= 31) || (hsv[0]>=341 && hsv[0]<=350))
							{
								hsv[1] = 0.5f*hsv[1];
							}
							else
							{
							hsv[1] = 0;
							}
						}
					}break;
					// Full color strictly between 271 and 325, with fringes at 266-271 and
					// 325-340.
					case 5 : {
						if (hsv[0] <= 271 ||  hsv[0]>=325)
							{
							if( (hsv[0]>=266 && hsv[0] <= 271) || (hsv[0]>=325 && hsv[0]<=340))
							{
								hsv[1] = 0.5f*hsv[1];
							}
							else
							{
							hsv[1] = 0;
							}
							}
						}break;
					}
	
						
						bmOut.setPixel(x, y, Color.HSVToColor(hsv));
					
					}
			}
			return bmOut;
	}
	
	public void doFilter(int mode)
	{
			// Without a picture, as after a URL or unreadable file, there is nothing to filter.
			if(currentBitmap == null) return;
			// Creates a new task for each call, because an AsyncTask instance can only be executed
			// once.
			_EditorActivity.new FilterImage().execute(mode);
	}
	
	 /**
	  * Runs doSaturation off the UI thread. onPreExecute shows a progress dialog, doInBackground
	  * filters currentBitmap into b, and onPostExecute shows b and closes the dialog. The Integer
	  * parameter is the mode, and the String result is always null.
	  */
	 class FilterImage  extends AsyncTask<Integer,Void,String> {
	        int color = 0;
	        Bitmap b;
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            pDialog = new ProgressDialog(context);
	            pDialog.setMessage("Processing...");
	            // The dialog cannot be dismissed with back or outside taps until the filter
	            // finishes.
	            pDialog.setCancelable(false);
	            pDialog.setIndeterminate(true);
	            pDialog.show();
	        }

	        @Override
	        protected void onPostExecute(String aVoid) 
	        {
	            super.onPostExecute(aVoid);
	            
	            // Shows the filtered copy but leaves currentBitmap unchanged, which keeps the
	            // original for the next filter or a reset.
	            pictureImageView.setImageBitmap(b);

	            if(pDialog != null){
	                if(pDialog.isShowing())
	                    pDialog.dismiss();
	                pDialog = null;
	            }
	            // Drops the task's own reference once the view holds the bitmap.
	            b=null;
	        }
	        @Override
	        protected String doInBackground(Integer... params) {
	        	
	        	Log.v("PARAMS_TEST",String.valueOf(params));
	        	Log.v("PARAMS_TEST", "params[0] = "+params[0]);
	           // Runs on a worker thread and only reads currentBitmap; the view is touched later
	           // in onPostExecute.
	           b=doSaturation(currentBitmap,params[0]);
	            return null;
	        }
	    }

	
	@Override
	public void onClick(View v) 
		{
		// Each color button shows its own selected drawable, restores the other five, shows reset,
		// marks changes and filters with its mode: blue 0, cyan 1, green 2, yellow 3, red 4,
		// magenta 5.
		switch(v.getId())
			{
			case R.id.button_blue : resetButton.setVisibility(View.VISIBLE);buttonC1.setImageResource(R.drawable.color1_sel);buttonC2.setImageResource(R.drawable.color2);
									buttonC3.setImageResource(R.drawable.color3);buttonC4.setImageResource(R.drawable.color4);buttonC5.setImageResource(R.drawable.color5);buttonC6.setImageResource(R.drawable.color6);
									_ChangesMade=true;filterOn=true;doFilter(0);break;
			
			case R.id.button_cyan : resetButton.setVisibility(View.VISIBLE);buttonC2.setImageResource(R.drawable.color2_sel);buttonC1.setImageResource(R.drawable.color1);
									buttonC3.setImageResource(R.drawable.color3);buttonC4.setImageResource(R.drawable.color4);buttonC5.setImageResource(R.drawable.color5);buttonC6.setImageResource(R.drawable.color6);
									_ChangesMade=true;filterOn=true;doFilter(1);break;
		
			case R.id.button_green : resetButton.setVisibility(View.VISIBLE);buttonC3.setImageResource(R.drawable.color3_sel);buttonC1.setImageResource(R.drawable.color1);
									buttonC2.setImageResource(R.drawable.color2);buttonC4.setImageResource(R.drawable.color4);buttonC5.setImageResource(R.drawable.color5);buttonC6.setImageResource(R.drawable.color6);
									_ChangesMade=true;filterOn=true;doFilter(2);break;
									
			case R.id.button_yellow : resetButton.setVisibility(View.VISIBLE);buttonC4.setImageResource(R.drawable.color4_sel);buttonC1.setImageResource(R.drawable.color1);
									buttonC2.setImageResource(R.drawable.color2);buttonC3.setImageResource(R.drawable.color3);buttonC5.setImageResource(R.drawable.color5);buttonC6.setImageResource(R.drawable.color6);
									_ChangesMade=true;filterOn=true;doFilter(3);break;
		
			case R.id.button_red : resetButton.setVisibility(View.VISIBLE);buttonC5.setImageResource(R.drawable.color5_sel);buttonC1.setImageResource(R.drawable.color1);
									buttonC2.setImageResource(R.drawable.color2);buttonC3.setImageResource(R.drawable.color3);buttonC4.setImageResource(R.drawable.color4);buttonC6.setImageResource(R.drawable.color6);
									_ChangesMade=true;filterOn=true;doFilter(4);break;
			
			case R.id.button_magenta : resetButton.setVisibility(View.VISIBLE);buttonC6.setImageResource(R.drawable.color6_sel);buttonC1.setImageResource(R.drawable.color1);
									buttonC2.setImageResource(R.drawable.color2);buttonC3.setImageResource(R.drawable.color3);buttonC4.setImageResource(R.drawable.color4);buttonC5.setImageResource(R.drawable.color5);
									_ChangesMade=true;filterOn=true;doFilter(5);break;
			// After saving, an interstitial is requested under the action name Save.
			case R.id.save_button : SaveImage();AdHelper.getInstance(this).showInterstitalForActionName("Save");break;
			case R.id.share_button : ShareImage();break;
			// The back and colors buttons both just toggle between the main and colors menus.
			case R.id.back_button : openCloseSubMenu();break;
			case R.id.colors_button : openCloseSubMenu();break;
			// Reset shows the unfiltered currentBitmap again and clears the button selection and
			// the change flag.
			case R.id.reset_button : 
				
				resetButton.setVisibility(View.GONE);
				buttonC1.setImageResource(R.drawable.color1);
				buttonC2.setImageResource(R.drawable.color2);
				buttonC3.setImageResource(R.drawable.color3);
				buttonC4.setImageResource(R.drawable.color4);
				buttonC5.setImageResource(R.drawable.color5);
				buttonC6.setImageResource(R.drawable.color6);
				_ChangesMade=false;
				pictureImageView.setImageBitmap(currentBitmap);
				filterOn=false;
				break;
			}
		}

	/**
	 * Uses the public Pictures folder on API 8 and later, DCIM otherwise, and passes a subfolder
	 * named after the app, together with ContentLayout, to Helper.SavePic. The toast and the
	 * clearing of _ChangesMade follow the call without checking any result.
	 */
	private void SaveImage() 
		{
		File pathSave;
		
		
		     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		         pathSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		     }
		     else 
		     {
		         pathSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		     }
		Helper.SavePic(pathSave.getAbsolutePath()+"/"+getString(R.string.app_name),ContentLayout,this);
		Toast.makeText(this, getString(R.string.messageSaved), Toast.LENGTH_SHORT).show();
		_ChangesMade=false;
		}

	/**
	 * Snapshots ContentLayout, stores it in the media store to get a content URI, and opens a
	 * chooser with request code 3; onActivityResult checks for that value to show the Share
	 * interstitial.
	 */
	private void ShareImage() {
		Intent targetedShare = new Intent(Intent.ACTION_SEND);
		targetedShare.setType("image/*");
		targetedShare.putExtra(Intent.EXTRA_STREAM, getImageUri(this,getViewBitmap(ContentLayout)));
		startActivityForResult( Intent.createChooser(targetedShare, getString(R.string.select_app_to_share)),3);
		
	}
	/**
	 * Renders a view through its drawing cache and returns an independent copy. Caching is enabled
	 * temporarily with a transparent background, and both settings are restored afterwards. The
	 * copy is needed because the cache bitmap is destroyed before returning. Returns null if no
	 * cache bitmap is produced.
	 */
	public static Bitmap getViewBitmap(View v) 
	{
	    v.clearFocus();
	    v.setPressed(false);
	
	    boolean willNotCache = v.willNotCacheDrawing();
	    v.setWillNotCacheDrawing(false);
	
	    // Reset the drawing cache background color to fully transparent
	    // for the duration of this operation
	    int color = v.getDrawingCacheBackgroundColor();
	    v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
	
	    // A cache built with another background color is thrown away so that the rebuild uses
	    // transparent.
	    if (color != Color.TRANSPARENT) {
	        v.destroyDrawingCache();
	    }
	    v.buildDrawingCache();
	    Bitmap cacheBitmap = v.getDrawingCache();
	    if (cacheBitmap == null) {
	        return null;
	    }
	
	    Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
	
	    // Restore the view
	    v.destroyDrawingCache();
	    v.setWillNotCacheDrawing(willNotCache);
	    v.setDrawingCacheBackgroundColor(color);
	
	    return bitmap;
	}
	

	/**
	 * MediaStore.Images.Media.insertImage writes the bitmap into the shared image collection with
	 * an empty title and description and returns its URI as a string, which is parsed here. Each
	 * share adds a new entry.
	 */
	public static Uri getImageUri(Context inContext, Bitmap inImage){
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", "");
	    return Uri.parse(path);
	}
	
	/**
	 * Swaps visibility between the two menus and records which one is showing in colorsOpened.
	 */
	private void openCloseSubMenu() {
		 
		    if(colorsOpened){
		    	colorsMenu.setVisibility(View.GONE);
		    	mainMenu.setVisibility(View.VISIBLE);
		    	colorsOpened = false;
		    }
		    else{
		    	mainMenu.setVisibility(View.GONE);
		    	 colorsMenu.setVisibility(View.VISIBLE);
		    	 colorsOpened= true;
		    }
	}
	
	@Override
	public void onBackPressed() {
		// While the colors menu is open, back only closes it and stays in the activity.
		if(colorsOpened){
			openCloseSubMenu();
		}
		else {
			// With unsaved filter changes, CustomDialog is shown first, and the activity goes back
			// when it is dismissed.
			if(_ChangesMade)
			{
				Log.v("BACK_PRESSED", "yes");
				CustomDialog cdd = new CustomDialog(EditorActivity.this);
				cdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    	  @Override
			    	  public void onDismiss(DialogInterface dialog) {
			    	 // The interstitial result does not change the outcome; both branches go back.
			    	 if(AdHelper.getInstance(EditorActivity.this).showInterstitalForActionName("Back")){
			    		 EditorActivity.super.onBackPressed();
			    	 }
			    	 else{
			    		 EditorActivity.super.onBackPressed();
			    	 }
			    	  }
				   });
				cdd.show();
			}
			else {
				if(AdHelper.getInstance(this).showInterstitalForActionName("Back")){
					super.onBackPressed();
				}
				else 
				{
					super.onBackPressed();
				}
			}
		}
		
		
	}
	
	/**
	 * Gallery variant: samples with angle 0, reads the EXIF rotation from selectedImagePath rather
	 * than the URI, rotates, then picks a case against the full screen height and scales through
	 * calculateFactor. It stores the result in currentBitmap and leaves centarW and centarH at the
	 * offsets that center it. On a null decode it shows a toast and returns with currentBitmap
	 * untouched.
	 */
	void readImage(Uri imageUri){
		Log.v("DIM_TEST", "redImage");
		Bitmap bmp=null;
		
		
		bmp=returnScaledResource(imageUri,0);
		if(bmp == null){ Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show(); return; }
		int rotationAngle = checkRotationAngle(selectedImagePath);
		Log.v("DIM_TEST", "rotationAngle = "+rotationAngle);
			
		matrix.set(resetMatrix);
		float h=bmp.getHeight();
		float w=bmp.getWidth();
		Log.v("DIM_TEST", "h = "+h+", w = "+w);
		
		float W =ScreenWidth;
		float H = ScreenHeight ;
		Log.v("DIM_TEST", "W = "+W+", H = "+H);
		// Rotation pivot: half the screen minus half the size difference, so W=1080 and w=1500
		// give 540-210=330. createBitmap sizes its output to the rotated bounds, so the pivot does
		// not shift the result.
		centarW=W/2-Math.abs((W-w)/2);
		centarH=H/2-Math.abs((H-h)/2);
		Log.v("DIM_TEST", "centarW = "+centarW+", centarH = "+centarH);
		
		if(rotationAngle != 0)
		{
			Log.v("DIM_TEST", "rotationAngle != 0");
			matrix.postRotate(rotationAngle,centarW,centarH);
		}
			
		Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(),matrix, true);

		// Later tests override earlier ones. A square 1080x1080 picture on a 1080x1920 screen
		// first gets case 1, then case 5, and so scale 1. A 1500x1000 picture matches none, falls
		// to the default, and is scaled by 1080/1500 = 0.72 to 1080x720.
		int _Case=0;
		if(newbmp.getWidth()==newbmp.getHeight()){_Case=1;}
		if(newbmp.getWidth()>ScreenWidth && newbmp.getHeight()==ScreenHeight){ _Case=2;}
		if(newbmp.getWidth()<=ScreenWidth && newbmp.getHeight()==ScreenHeight){ _Case=3;}
		if(newbmp.getWidth()==ScreenWidth && newbmp.getHeight()>ScreenHeight){ _Case=4;}
		if(newbmp.getWidth()==ScreenWidth && newbmp.getHeight()<=ScreenHeight){ _Case=5;}
			
		Log.v("DIM_TEST", "width = "+newbmp.getWidth()+":"+ScreenWidth+", height = "+newbmp.getHeight()+":"+ScreenHeight);
		Log.v("DIM_TEST", "_Case = "+_Case);
			
		float scaleFactor = calculateFactor(_Case,newbmp);
		Log.v("DIM_TEST", "scaleFactor = "+scaleFactor);
		matrix.reset();
		matrix.postScale(scaleFactor,scaleFactor);
		
		Bitmap newbmp1 = Bitmap.createBitmap(newbmp, 0, 0,newbmp.getWidth(), newbmp.getHeight(),matrix, true);
			
		pictureImageView.setImageBitmap(newbmp1);
		
		currentBitmap=newbmp1;
			
		h=newbmp1.getHeight();
		w=newbmp1.getWidth();
			
		Log.v("DIM_TEST", "h1 = "+h+", w2 = "+w);
		
		// Final centering offsets for the translation in onCreate: 540-540=0 and 960-360=600 for
		// that 1080x720 result.
		centarW=W/2-w/2;
		centarH=H/2-h/2;
			
		Log.v("DIM_TEST", "centarW1 = "+centarW+", centarH1 = "+centarH);
			
		matrix.reset();
		Log.v("DIM_TEST", "----------------------------------------------");
		
		
	}
	
	
	
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. A missing tag, any other
	 * orientation value, or an IOException gives 0.
	 */
	protected int checkRotationAngle(String pathPic){
		int rotationAngle = 0;
		try {
			ExifInterface exif = new ExifInterface(pathPic);
			String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION); 
			int orientation = orient !=null ? Integer.parseInt(orient) : ExifInterface.ORIENTATION_NORMAL; 
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle=90; 
			 
			if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180; 
			if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270; 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rotationAngle;
	}
	
	
	/**
	 * File-path variant: reads the EXIF rotation itself and passes it to sampling, so rotated
	 * landscape images are compared with their sides swapped. It then fits the image to the full
	 * width and 0.847 of the screen height, for example 1626.24 of 1920.
	 */
	public void readImage(){
	
		int rotationAngle = 0;

		ExifInterface exif;
		try {
			exif = new ExifInterface(selectedImagePath);
			String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION); 
			int orientation = orient !=null ? Integer.parseInt(orient) : ExifInterface.ORIENTATION_NORMAL; 
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle=90; 
			if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180; 
			if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270; 
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	Log.v("Ekran: ", "Visina "+String.valueOf(ScreenHeight)+"Sirina "+String.valueOf(ScreenWidth));
	
	
	Bitmap bmp=returnScaledResource(Uri.fromFile(new File(selectedImagePath)),rotationAngle);
	if(bmp == null){ Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show(); return; }
	Log.v("CAMERA_DIM", "bmp wxh" +bmp.getWidth()+"x"+bmp.getHeight());
	int _Case=0;
	matrix.set(resetMatrix);
	float W =  ScreenWidth, H = (float) (ScreenHeight*0.847);
	
	Log.v("CAMERA_DIM", "WxH" +W+"x"+H);
	float h=bmp.getHeight();
	float w=bmp.getWidth();
	
	Log.v("CAMERA_DIM", "wxh" +w+"x"+h);
	
	// These locals shadow the fields, so this method leaves the centering offsets used by onCreate
	// unchanged.
	float	centarW=W/2-Math.abs((W-w)/2);		float	centarH=H/2-Math.abs((H-h)/2);
	
	Log.v("CAMERA_DIM", "cenar WxH" +centarW+"x"+centarH);
	
	if(rotationAngle != 0) matrix.postRotate(rotationAngle,centarW,centarH);
	
	Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(),matrix, true);
	Log.v("CAMERA_DIM", "newbmp wxh" +newbmp.getWidth()+"x"+newbmp.getHeight());
	
	
	if(newbmp.getWidth()==newbmp.getHeight()){_Case=1;}
	
	// The case tests use the same 0.847 height that case 4 and the default of calculateFactor use.
	if(newbmp.getWidth()>ScreenWidth && newbmp.getHeight()==ScreenHeight*0.847){ _Case=2;}
	
	if(newbmp.getWidth()<=ScreenWidth && newbmp.getHeight()==ScreenHeight*0.847){ _Case=3;}
	
	if(newbmp.getWidth()==ScreenWidth && newbmp.getHeight()>ScreenHeight*0.847){ _Case=4;}
	
	if(newbmp.getWidth()==ScreenWidth && newbmp.getHeight()<=ScreenHeight*0.847){ _Case=5;}
	
	Log.v("CAMERA_DIM", "_Case = "+_Case);
	
	float scaleFactor = calculateFactor(_Case,newbmp);
	Log.v("CAMERA_DIM", "scaleFactor = "+scaleFactor);
	matrix.reset();
	matrix.postScale(scaleFactor,scaleFactor);
	
	Bitmap newbmp1 = Bitmap.createBitmap(newbmp, 0, 0,newbmp.getWidth(), newbmp.getHeight(),matrix, true);
	
	Log.v("CAMERA_DIM", "newbmp1 wxh" +newbmp1.getWidth()+"x"+newbmp1.getHeight());
	
	pictureImageView.setImageBitmap(newbmp1);
	
	currentBitmap=newbmp1;
	
	matrix.reset();
	
}


/**
 * Turns the case chosen by readImage into one uniform scale: cases 1 and 2 fit the width, case 4
 * fits 0.847 of the screen height, and cases 3 and 5 keep the size. The default shrinks to the
 * screen width if wider, else to the reduced height if taller, else enlarges until one side fits.
 * For example, 500x400 on 1080x1920 gets min(2.16, 4.07) = 2.16 and becomes 1080x864.
 */
private float calculateFactor(int c, Bitmap newbmp) {
	
	float scaleFactor =1;
	double widthRatio=1;
	Log.v("DIM_TEST", "calculateFactor c = "+c);
	Log.v("FACTOR_TEST", "c = "+c);
	
	Log.v("FACTOR_TEST", "newbmp w = "+newbmp.getWidth()+", h = "+newbmp.getHeight());
	
	switch (c)
	{
		case 1 : scaleFactor=(float) ScreenWidth/newbmp.getWidth();break;
		case 2 : scaleFactor=(float) ScreenWidth/newbmp.getWidth();break;
		case 3 : scaleFactor=1;break;
		case 4 : scaleFactor=(float)(ScreenHeight*0.847)/newbmp.getHeight();break;
		case 5 : scaleFactor=1;break;
		default :	if(newbmp.getWidth()>ScreenWidth){
			Log.v("FACTOR_TEST", "con 1 newbmp w = "+newbmp.getWidth()+", Scr w =  "+ScreenWidth);
			scaleFactor=(float) ScreenWidth/newbmp.getWidth(); widthRatio=ScreenWidth/newbmp.getWidth();}
				else if (newbmp.getHeight()>ScreenHeight*0.847){
				Log.v("FACTOR_TEST", "con 2");
				scaleFactor=(float)(ScreenHeight*0.847)/newbmp.getHeight();
				}
				else{
					Log.v("FACTOR_TEST", "con 3");
					scaleFactor= Math.min((float) ScreenWidth/newbmp.getWidth(), (float)(ScreenHeight*0.847)/newbmp.getHeight());
				}
				Log.v("FACTOR_TEST", "widthRatio = "+widthRatio);
				Log.v("FACTOR_TEST", "scaleFactor = "+scaleFactor);
				Log.v("FACTOR_TEST", "test = "+ScreenWidth/newbmp.getWidth());
				
				break;
	}
return scaleFactor;
}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 3) //request code of the share chooser
			AdHelper.getInstance(this).showInterstitalForActionName("Share");
		
	}
	
	
}
