/*
 * Runs an Android live wallpaper that draws a background bitmap and a set of bubble bitmaps moving
 * along sine paths, redrawn every 50 ms while visible. The service holds the shared bitmaps and
 * the screen size. Each BubbleEngine reads its settings in onSharedPreferenceChanged; its
 * constructor first calls that with a null key, which does the full load. onSurfaceChanged then
 * rebuilds the bubble positions and reloads the background for the real surface size. drawFrame
 * paints the background, advances and paints the bubbles, and pops a touched bubble, then reposts
 * itself. A shake seen by the accelerometer raises the speed, which then eases back frame by
 * frame; the background comes from preferences, from a photo decoded by getSfondo, or from the
 * time of day through calculateNow.
 */
package zenmelix.wallpaper.bubbles;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import zenmelix.wallpaper.utility.Global;

/**
 * The bitmaps boom, sfondo and bolle live on the service and are shared with the engine; onDestroy
 * recycles all of them through clean().
 */
public class BubbleWallpaper extends WallpaperService {

	protected static String pathWallpaper = null;
	public static final String SHARED_PREFS_NAME="bubblesnewsettings";
		/**
		 * Results of calculateNow, each mapped to one bundled background drawable.
		 */
		private static final int SUNRISE=1;
		private static final int SUNSET=2;
		private static final int DAY=3;
		private static final int NIGHT=4;
	
	Bitmap boom;
	
	/**
	 * Photo layout mode from the opt_Foto preference: 1 stretch, 2 scale, 3 original, 4 a
	 * double-width swipe image; getSfondo branches on it.
	 */
	int OPT_FOTO;
	/**
	 * Set from display metrics in onCreate and overwritten with the surface size in
	 * onSurfaceChanged; several checks treat a width of 0 as not yet known.
	 */
	int screenSizeW, screenSizeH;
	boolean isLocalizationEnabled=false;
	/**
	 * Set when the photo could not be opened or external storage was not mounted; drawSfondo then
	 * retries the photo on each frame.
	 */
	private boolean isSdCardUnmounted=false;
	/**
	 * Horizontal draw offset of the background; it follows the launcher's xPixels only while
	 * IS_SWIPE is set.
	 */
	private int xOffsetWall;
	private boolean IS_SWIPE;
	/**
	 * Photo path currently decoded into sfondo; getSfondo sets it to "out" after an
	 * OutOfMemoryError, which onSharedPreferenceChanged treats as a failed load.
	 */
	String UriSfondo="";
	String UriSfondoDef="sfondo1";
	/**
	 * True while sfondo is a bundled drawable or a photo drawn as is; it gates the upscale for
	 * large screens and the photo reload in onSurfaceChanged.
	 */
	boolean isSfondoDefault=true;
	Bitmap sfondo;
	/**
	 * Bubble bitmaps indexed by ThreeDPoint.bubbleType; slots from 15 on reuse bitmaps of the
	 * first 15.
	 */
	Bitmap[] bolle=null;
	/**
	 * When true, the frame is filled black and sfondo is drawn at left/top, so a photo smaller
	 * than the screen sits centered.
	 */
	private boolean drawColor=false;
	float left=0, top=0;
	Rect rectScreen;
	SensorManager m_sensorManager;
	private SharedPreferences mPrefs;

	@Override
	public void onCreate() {
		// Only a first guess; onSurfaceChanged replaces these with the actual surface size.
		screenSizeH=getResources().getDisplayMetrics().heightPixels;
		screenSizeW=getResources().getDisplayMetrics().widthPixels;		
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		clean();
		super.onDestroy();
	}

	/**
	 * Skips empty slots and bitmaps already recycled, so shared bitmaps in slots 15 and up are not
	 * recycled twice.
	 */
	private void cleanBolle()
	{
		if (bolle!=null){
			for (int i=0;i<bolle.length;i++){
				if (		 bolle[i]==null
						|| ((bolle[i]!=null)&&(bolle[i].isRecycled()))) continue;
				bolle[i].recycle();
			}
		}
	}
	private void clean()
	{
		cleanBolle();
		if ((sfondo!=null)&&(!sfondo.isRecycled())) sfondo.recycle();
		if ((boom!=null)&&(!boom.isRecycled())) boom.recycle();

	}


	@Override
	public Engine onCreateEngine() {
		return new BubbleEngine();
	}

	/**
	 * State of one bubble: rect is where it is drawn this frame, size grows while sizeversus is
	 * true and shrinks otherwise, and k1/k2 set how fast its x and y sine paths run. While isBoom
	 * is set, the boom bitmap is drawn over rect and alphaBoom fades by 10 per frame.
	 */
	static class ThreeDPoint {
		Rect rect;
		int size;
		boolean sizeversus;
		float k1;
		float k2;
		int minsize;
		int maxsize;
		int startX;
		int startY;
		int startsize;
		int bubbleType;
		boolean isBoom=false;
		int xBoom;
		int yBoom;
		int alphaBoom=255;
	}

	class BubbleEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener,SensorEventListener {

		private final Handler mHandler = new Handler();
		private Paint mPaint = new Paint();
		/**
		 * Frame loop task; drawFrame reposts it every 50 ms while the wallpaper is visible.
		 */
		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private Paint mPaintBolle;
		private Paint mPaintSfondo;
		float oldSPEED;
		private Rect rectdirty;
		private int intSfondo;

		Rect rectangle;
		private Paint mPaintLoading;
		private int[] arrayBubbles;

		BubbleEngine(){
			super();
			mPaint  = new Paint();
			mPaint.setColor(Color.TRANSPARENT);
			mPaint.setStyle(Paint.Style.FILL);
			rectangle = new Rect();

			mPaintBolle = new Paint();
			mPaintBolle.setAntiAlias(true);
			mPaintBolle.setDither(true);

			mPaintSfondo = new Paint();
			mPaintSfondo.setDither(true);
			// Mode 0 is private access. From here on the engine gets each later change until
			// onDestroy unregisters it.
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// loadBubbles does nothing while this flag is false, so it is set before the full load
			// below.
			isChangedBubblesNumber=true;

			INC=1;
			// Overlay drawn over a bubble while it bursts.
			boom=BitmapFactory.decodeResource(getResources(),R.drawable.boom1);
			UriSfondo="";

			m_sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			lastUpdate=0;
			rectdirty=new Rect(0,0,screenSizeW,screenSizeH);
			mPaintLoading=new Paint();

			mPaintLoading.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaintLoading.setStrokeCap(Paint.Cap.ROUND);
			mPaintLoading.setColor(Color.WHITE);
			mPaintLoading.setTextAlign(Paint.Align.LEFT);

			mPaintLoading.setStrokeWidth(3);
			mPaintLoading.setTextSize(30);
			mPaintLoading.setAntiAlias(true);
			// The 15 bubble drawables; loadBubbles decodes index i into slot i.
			arrayBubbles = new int[15];
			arrayBubbles[0]=R.drawable.bolla1;
			arrayBubbles[1]=R.drawable.bolla2;
			arrayBubbles[2]=R.drawable.bolla3;
			arrayBubbles[3]=R.drawable.bolla4;
			arrayBubbles[4]=R.drawable.bolla5;
			arrayBubbles[5]=R.drawable.bolla6;
			arrayBubbles[6]=R.drawable.bolla7;
			arrayBubbles[7]=R.drawable.bolla8;
			arrayBubbles[8]=R.drawable.bolla9;
			arrayBubbles[9]=R.drawable.bolla10;
			arrayBubbles[10]=R.drawable.bolla11;
			arrayBubbles[11]=R.drawable.bolla12;
			arrayBubbles[12]=R.drawable.bolla13;
			arrayBubbles[13]=R.drawable.bolla14;
			arrayBubbles[14]=R.drawable.bolla15;

			// A null key makes onSharedPreferenceChanged load everything: bubbles, positions and
			// background.
			onSharedPreferenceChanged(mPrefs, null);
		}

		/**
		 * Only obtains the SoundManager instance with the base context; called each time sound is
		 * found enabled.
		 */
		private void initSounds()
		{
				SoundManager.getInstance(getBaseContext());
		}
		/**
		 * MAX_SIZE caps the bubble size in pixels; INC is the animation phase, which grows by
		 * SPEED each frame.
		 */
		int MAX_SIZE=140;
		private boolean IS_SOUND;
		int NUMBER=10;
		float INC=1;
		float SPEED=0.02f;

		// Called when the shared preferences change
		boolean isShakeEnabled=true;
		/**
		 * Counts frames between time-of-day checks in calculateProjectPoints.
		 */
		int contaLocalization=0;
		boolean isChangedBubblesNumber=false;
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			isShakeEnabled=prefs.getBoolean("Shake", true);

			// registerListener returns false when no accelerometer is available, and the listener
			// is removed again.
			if (isShakeEnabled){
				boolean accelSupported=BubbleWallpaper.this.m_sensorManager.registerListener(this,
						BubbleWallpaper.this.m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
				if (!accelSupported)
					BubbleWallpaper.this.m_sensorManager.unregisterListener(this);
			}
			else BubbleWallpaper.this.m_sensorManager.unregisterListener(this);



			int BubbleNumber = prefs.getInt("num_bubble", 10);
			// Full load: recycle the old bubble bitmaps and decode BubbleNumber new ones starting
			// at slot 0.
			if (key == null)
			{
				cleanBolle();
				loadBubbles(0,BubbleNumber);
			}			
			else if ((key!=null) && (key.equals("num_bubble")) && (NUMBER!=BubbleNumber))
			{
				// Count changed: for example 10 to 5 recycles slots 5 to 9 and keeps 0 to 4, while
				// 10 to 20 keeps 10 and adds 10. Positions are then rebuilt for the new count.
				isChangedBubblesNumber=true;
				if (NUMBER>BubbleNumber) {
					if (bolle!=null) 
						for (int i=BubbleNumber;i<bolle.length;i++){
							// Slots from 15 up share a bitmap of the first 15, which goes with its own slot.
							if (		   (bolle[i]==null) || (i>14)
									|| ((bolle[i]!=null)&&(bolle[i].isRecycled())) ) continue;
							bolle[i].recycle();
						}
				}
				// Must run before calcolatePoint, whose bubbleType values up to BubbleNumber-1
				// index bolle.
				loadBubbles(NUMBER,BubbleNumber);
				calcolatePoint(BubbleNumber);
			}
			// NUMBER is updated only after the resize, since loadBubbles needs the old count.
			NUMBER=BubbleNumber;
			// The size preference is stored as a string; a non-numeric value makes Integer.valueOf
			// throw NumberFormatException.
			MAX_SIZE = Integer.valueOf(prefs.getString("cube2_shape", "140"));
			if (
					(key==null) || (
							(key!=null) && (
									key.equals("cube2_shape")
									)
							)
					) calcolatePoint(BubbleNumber);
			IS_SOUND=prefs.getBoolean("enable_sound_preference", false);
			if (IS_SOUND) initSounds();

			// An unknown code leaves SPEED as it was. oldSPEED keeps the chosen value so a shake
			// can raise SPEED and decay back to it.
			String strSpeed=prefs.getString("speed_list_preference", "N");
			if (strSpeed.equals("N")) SPEED=0.02f;
			if (strSpeed.equals("S")) SPEED=0.007f;
			if (strSpeed.equals("F")) SPEED=0.05f;

			oldSPEED=SPEED;
			int newOptFoto=Integer.valueOf(prefs.getString("opt_Foto", "1"));
			lSfondo=prefs.getString("photo_path", "");
			isLocalizationEnabled=prefs.getBoolean("EnableLocalization", false);

			// Time-of-day mode applies only when no photo is set. Sunrise and sunset are
			// hour:minute strings; the literal "null" default means not yet known and leaves
			// intSfondo as it was.
			if (isLocalizationEnabled && lSfondo.length()==0){
				isSfondoPhoto=false;
				lSfondo="";
				sunrise=prefs.getString("sunrise", "null");
				sunset=prefs.getString("sunset", "null");

				SimpleDateFormat dateFormatNow = new SimpleDateFormat("HH:mm:ss");
				try{
					String now=dateFormatNow.format(new Date());
					if (sunrise.equals("null") || sunset.equals("null")) {
					}
					else{
						int nowSun=calculateNow(sunrise,sunset,now);
						switch (nowSun){
						case SUNRISE:
							intSfondo=R.drawable.sfondo1;
							break;
						case SUNSET:
							intSfondo=R.drawable.sfondo2;
							break;
						case DAY:
							intSfondo=R.drawable.sfondo4;
							break;
						case NIGHT:
							intSfondo=R.drawable.sfondo3;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else
			{
				if (lSfondo.length()==0)				
				{			
					// A stored mode 0 is taken as stretch.
					if (newOptFoto==0) newOptFoto=OPT_FOTO_STRETCH;
					String lSfondoDef=prefs.getString("back_list_preference", "sfondo1");
					if (lSfondoDef.equals("sfondo1")) 	 	intSfondo=R.drawable.sfondo1;
					else if (lSfondoDef.equals("sfondo2"))	intSfondo=R.drawable.sfondo2;
					else if (lSfondoDef.equals("sfondo3")) 	intSfondo=R.drawable.sfondo3;
					else if (lSfondoDef.equals("sfondo4")) 	intSfondo=R.drawable.sfondo4;
					else if (lSfondoDef.equals("sfondo5")) 	intSfondo=R.drawable.sfondo5;
				}		
			}



			// A bundled background is decoded only when it differs from the one loaded (oldSfondo)
			// and the changed key can affect it, so unrelated setting changes do not re-decode the
			// bitmap.
			if ((intSfondo!=0) && (lSfondo.length()==0) && (oldSfondo != intSfondo) &&
					(
							(key==null)
							|| ((key!=null) && (key.equals("back_list_preference")))
							|| ((key!=null) && (key.equals("EnableLocalization") || key.equals("sunset") || key.equals("photo_path"))
									&& (isLocalizationEnabled))
							|| ((key!=null) && (key.equals("location_city")) && (isLocalizationEnabled))
					)
				)
			{
				isSfondoPhoto=false;
				lSfondo="";
				
				UriSfondo="";
				drawColor=false;
				isSfondoDefault=true;
				if ((sfondo!=null)&&(!sfondo.isRecycled()))
				{
					sfondo.recycle();
				}

				// The old bitmap is recycled first so its pixels are freed before the new decode.
				sfondo=BitmapFactory.decodeResource(getResources(),intSfondo);

				if (isSfondoDefault){
					// On screens with a side above 860 pixels the drawable is rescaled by
					// initializeResourceForGalaxy, unless its width already equals 2*screenSizeW
					// or its height equals screenSizeH.
					if ((screenSizeW>0) && ((screenSizeW>860)||(screenSizeH>860))) 
						if (sfondo!=null)

							if ((sfondo.getWidth()!=screenSizeW*2) && (sfondo.getHeight()!=screenSizeH))
								initializeResourceForGalaxy();
				}
				// Remembered so a later change that selects the same drawable skips the decode.
				oldSfondo=intSfondo;

			} else if ((lSfondo.length()!=0)  && (!isLocalizationEnabled) &&
					(
							(key==null) || ((key!=null) && ((key.equals("photo_path"))||(key.equals("opt_Foto"))||(key.equals("EnableLocalization"))))
					)
					)
			{
				// Clearing oldSfondo makes any later switch back to a bundled drawable decode it
				// again.
				oldSfondo=0;
				isSfondoPhoto=true;
				isSfondoDefault=false;
				// Mode 4 is the swipe layout; the other photo modes draw with no offset.
				if (newOptFoto==4) IS_SWIPE=true;
				else IS_SWIPE=false;
				// The photo is decoded only once the screen size is known, on a full load or when
				// the path or mode changed, and not while the out-of-memory marker is set.
				if ((screenSizeW>0) && (screenSizeH>0))
					if 	((key==null) || 

							(!UriSfondo.equals(lSfondo) || (newOptFoto!=OPT_FOTO) )  &&						
							!UriSfondo.equals("out") &&
							(lSfondo.length()>1) && 
							!lSfondo.equals("null")
							)
					{
						OPT_FOTO=newOptFoto;
						UriSfondo=lSfondo;

						getSfondo(lSfondo);
						isSfondoDefault=false;
					}

				// getSfondo left the out-of-memory marker; it is cleared so a later change can
				// retry, and the message is shown only at 15 bubbles.
				if (UriSfondo.equals("out"))
				{
					UriSfondo="";
					sfondo=null;
					if (NUMBER==15){
						String lMessage="---ATTENTION---\n\n"+
								"You just selected a big picture.\n"+
								"Please see in the settings the\n"+
								"section \"Knows Issues\".\n"+
								"Please decrease to 5 the bubbles\n"+
								"number and reload your preferred \n"+
								"picture.\n"+
								"Then you can increase without any\n"+
								"problem the bubbles number as you\n"+
								"wish.";
						Toast toast = Toast.makeText(getApplicationContext(), lMessage, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
						toast.show();
						toast.show();

						toast = Toast.makeText(getApplicationContext(), lMessage, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
						toast.show();
						toast.show();
					}
				}
			}
			// Stored even when no decode ran, so the next change compares against it.
			OPT_FOTO=newOptFoto;
			// For bundled backgrounds swiping is its own preference; photos keep the mode 4 choice
			// made above.
			if (!isSfondoPhoto) IS_SWIPE=prefs.getBoolean("enable_swipe_preference", false);
			// Fallback when no usable background was loaded: record whether external storage is
			// mounted, so drawSfondo can retry the photo, and show sfondo1 meanwhile.
			if (
					(sfondo==null) || ((sfondo!=null) && (sfondo.isRecycled()))	) 
			{
				if (sfondo!=null)
					sfondo=null;
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))				
					isSdCardUnmounted=true;
				else isSdCardUnmounted=false;            	
				oldSfondo=R.drawable.sfondo1;  
				loadDefaultSfondo();
			}        	
		}
		private double theta=5;
		double ax=0;
		double ay=0;	
		/**
		 * Returns a dstWidth by dstHeight bitmap with src stretched into a rectangle twice the
		 * short screen side wide and the long side high, anchored top-left; parts of that
		 * rectangle beyond the result are cut off, and result pixels it does not cover keep their
		 * initial value.
		 */
		public Bitmap CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
			Rect rectSource = new Rect();
			rectSource.set(0, 0, src.getWidth(), src.getHeight());
			Rect rectOut=new Rect();
			if (screenSizeW>screenSizeH) 
				rectOut.set(0, 0, screenSizeH*2, screenSizeW);
			else rectOut.set(0, 0, screenSizeW*2, screenSizeH);
			Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setFilterBitmap(filter); 
			canvas.drawBitmap(src, rectSource, rectOut, paint);  
			return result;
		}


		/**
		 * Resizes sfondo for swiping across home screens: twice the short screen side wide and the
		 * long side high, e.g. 2160 by 1920 for a 1080 by 1920 screen in either orientation.
		 */
		private void initializeResourceForGalaxy()
		{
			if (sfondo!=null)
			{
				if (screenSizeW<screenSizeH){
					sfondo=Bitmap.createScaledBitmap(sfondo, screenSizeW*2, screenSizeH, true);
				} else {
					sfondo=Bitmap.createScaledBitmap(sfondo,screenSizeH*2,screenSizeW, true);
				}
			}
		}




		/**
		 * Resizes bolle from numFirst to numNow slots, only while isChangedBubblesNumber is set;
		 * the flag is cleared on entry, so each count change loads once. Growing keeps the
		 * existing slots and decodes arrayBubbles[i] for new slots below 15, and slots 15 and up
		 * share a random bitmap from slots 0 to 14, so with numNow 20, slot 17 may reuse slot 3's
		 * bitmap.
		 */
		private void loadBubbles(int numFirst, int numNow)
		{
			if  ((isChangedBubblesNumber)&&(arrayBubbles!=null)){
				isChangedBubblesNumber=false;
				if (numFirst==numNow) return;
				// Shrinking keeps the first numNow bitmaps in a shorter array;
				// onSharedPreferenceChanged recycles the dropped ones before calling.
				if (numFirst>numNow){


					for (int i=numFirst;i<numNow;i++){
						if (			bolle[i]==null 
								|| ((bolle[i]!=null)&&(bolle[i].isRecycled())) ) continue;
						bolle[i].recycle();
					}

					Bitmap[] tempArray=new Bitmap[numNow];
					System.arraycopy(bolle, 0, tempArray, 0, numNow);
					bolle=tempArray;

				} else {
					Bitmap[] tempArray=new Bitmap[numNow];
					if ((numFirst>0)&&(bolle!=null))
						System.arraycopy(bolle, 0, tempArray, 0, numFirst);

					for (int i=numFirst;i<numNow;i++){
						if (i>14) tempArray[i]=tempArray[randomGenerator.nextInt(15)];
						else {
							try{
								tempArray[i]=BitmapFactory.decodeResource(getResources(), arrayBubbles[i]);
							} catch (Exception e) {
								// On a decode failure the slot takes a random bitmap from an
								// earlier slot.
								tempArray[i]=tempArray[randomGenerator.nextInt(i)];
								e.printStackTrace();
							}
						}
					} 
					bolle=tempArray;
				}
			}
		}

		int i;
		/**
		 * Builds a new ThreeDPoint per bubble with a random position, a start size below MAX_SIZE
		 * and a minimum size below 50 (below 10 on screens narrower than 320). k1 and k2 are half
		 * the start position as a fraction of the screen, so they lie in [0, 0.5); e.g. startX 540
		 * on a 1080 wide screen gives k1 0.25. Bubbles in the upper half of the size range start
		 * out shrinking. Nothing is built until the screen width is known.
		 */
		private void calcolatePoint(int bubbleNumber)
		{


			if (screenSizeW>0){

				mOriginalPoints = new ThreeDPoint[bubbleNumber];

				for (int i = 0; i < bubbleNumber; i++){
					ThreeDPoint p = new ThreeDPoint();

					int xcoord=randomGenerator.nextInt(screenSizeW);
					int ycoord=randomGenerator.nextInt(screenSizeH);
					p.rect=new Rect();

					// MAX_SIZE must be positive, or nextInt throws IllegalArgumentException.
					int startSize=randomGenerator.nextInt(MAX_SIZE);
					p.size=startSize;
					p.startsize=startSize;
					p.rect.set(xcoord, ycoord, xcoord+startSize, ycoord+startSize);

					p.startX=xcoord;
					p.startY=ycoord;
					if (screenSizeW!=0) p.k1=p.startX*0.5f/screenSizeW;
					if (screenSizeH!=0) p.k2=p.startY*0.5f/screenSizeH;

					int minSize=randomGenerator.nextInt(50);
					if (screenSizeW<320) minSize=randomGenerator.nextInt(10);

					p.minsize=minSize;
					p.bubbleType=i;
					if (p.size>MAX_SIZE/2) p.sizeversus=false;
					else p.sizeversus=true;

					mOriginalPoints[i] = p;
				}
			}
		}

		Random randomGenerator = new Random();
		private boolean mVisible;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// By default we don't get touch events, so enable them.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			// The frame loop, preference changes and sensor events must stop with the engine, or
			// they would keep running against a dead surface.
			super.onDestroy();
			mHandler.removeCallbacks(mDrawFrame);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			BubbleWallpaper.this.m_sensorManager.unregisterListener(this);
		}

		/**
		 * The frame loop and the sensor run only while visible, so a hidden wallpaper neither
		 * draws nor reads the accelerometer. On showing, the time-of-day background is checked
		 * first so the first frame already uses it.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				if  (isLocalizationEnabled)
				{
					checkSfondoLocalization();
				}
				drawFrame();
				if (isShakeEnabled)
					BubbleWallpaper.this.m_sensorManager.registerListener(this,
							BubbleWallpaper.this.m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_UI);
			}
			else
			{
				mHandler.removeCallbacks(mDrawFrame);
				if (isShakeEnabled)
					BubbleWallpaper.this.m_sensorManager.unregisterListener(this);
				if (IS_SOUND)
					SoundManager.stopAll();
			}
		}	

		/**
		 * Runs after each size or rotation change: takes the surface size, adjusts MAX_SIZE to the
		 * width, rebuilds all bubble positions, reloads a photo background for the new size and
		 * draws one frame.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {			
			super.onSurfaceChanged(holder, format, width, height);
			screenSizeW=width;
			screenSizeH=height;
			xOffsetWall=0;
			if ((screenSizeW<800)&&(screenSizeH<800))
			{
				if ((screenSizeW<320)||(screenSizeH<320))
				{
					Global.setLowDensity();					
				}
			} else 
				Global.setHighDensity();
			ax=(width/3)*Math.cos(theta);
			ay=(height/3)*Math.sin(theta);
			// Only the preset sizes 80, 140 and 200 move by 50, so 140 becomes 190 on a 480 wide
			// surface; 190 matches no preset, so repeated surface changes do not keep growing it.
			// A width of exactly 320 keeps the preset.
			if ((screenSizeW>320)&&((MAX_SIZE==80)||(MAX_SIZE==140)||(MAX_SIZE==200))) MAX_SIZE+=50;
			if ((screenSizeW<320)&&((MAX_SIZE==80)||(MAX_SIZE==140)||(MAX_SIZE==200))) MAX_SIZE-=50;
			calcolatePoint(NUMBER);

			// A photo is decoded for one screen size, so it is reloaded whenever the background is
			// not a bundled drawable or the stored path differs from the loaded one.
			if ((!isSfondoDefault) || ((!UriSfondo.equals(lSfondo)) && 
					(lSfondo.length()>1) && !lSfondo.equals("null")))
			{
				UriSfondo=lSfondo;	
				if ((sfondo!=null)&&(!sfondo.isRecycled()))
				{
					sfondo.recycle();
				}
				getSfondo(lSfondo);					
			}
			// If decoding failed, sfondo1 is shown unscaled rather than an empty background.
			if ((sfondo==null) || ((sfondo!=null) && (sfondo.isRecycled()))){
				sfondo=BitmapFactory.decodeResource(getResources(), R.drawable.sfondo1);
				drawColor=false;
			}
			drawFrame();
		}



		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Requests a 32-bit surface format.
			holder.setFormat(PixelFormat.RGBA_8888);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
		}

		/**
		 * xPixels is the launcher's scroll offset. The offset is clamped so the bitmap still
		 * covers the right edge: with a 2160 wide bitmap on a 1080 wide screen, xPixels -1200
		 * gives 1080+1200 > 2160, so the offset becomes -1080.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {		

			if (IS_SWIPE){
				xOffsetWall=xPixels;
				if ((sfondo!=null))
				{
					if (xOffsetWall+sfondo.getWidth()<0) xOffsetWall=0;
					if ( screenSizeW-xOffsetWall > sfondo.getWidth())
						xOffsetWall=-(sfondo.getWidth()-screenSizeW);
				}
			} else
				xOffsetWall=0;
			drawFrame();
		}


		@SuppressWarnings("unused")
		//Processa il tocco sulla bolla che la fa esplodere
		@Override
		public void onTouchEvent(MotionEvent event) {
			// The touch point stays set from down to up, so drawTouchPoint can pop a bubble under
			// the finger on each frame while it rests there.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mTouchX = event.getX();
				mTouchY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		/**
		 * -1 marks no active touch; drawTouchPoint acts only on non-negative coordinates.
		 */
		private float mTouchX=-1;
		private float mTouchY=-1;
		ThreeDPoint[] mOriginalPoints;
		ThreeDPoint[] mRotatedPoints;

		int erroreNotFound=0;
		boolean sfondodef=true;

		double ang0=0;
		double ang1=2261.946710584651;
		int n =1000;

		/**
		 * Draws one frame and schedules the next. The canvas is posted in finally so a drawing
		 * exception does not leave the surface locked, and lockCanvas returns null when the
		 * surface is not ready, in which case nothing is drawn. Removing the pending task first
		 * keeps at most one frame queued when drawFrame is called from several places.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawSfondo(c);
					drawSparkle(c);
					drawTouchPoint(c);
				}
			} finally {
				if (c != null) holder.unlockCanvasAndPost(c);
			}
			mHandler.removeCallbacks(mDrawFrame);
			if (mVisible) { 
				// Never go above 20 FPS
				mHandler.postDelayed(mDrawFrame, 50);
			}
		}

		/**
		 * While a photo is pending after storage was unmounted, each frame checks the storage
		 * state and retries the decode; until a bitmap is available it draws black with a loading
		 * text.
		 */
		private void drawSfondo(final Canvas c)
		{
			if (isSdCardUnmounted && isSfondoPhoto && lSfondo!=null && lSfondo.length()>1)
			{
				if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {            		            			           		
					isSdCardUnmounted=false;
					UriSfondo=lSfondo;
					getSfondo(lSfondo);
					if (sfondo!=null && !sfondo.isRecycled()) {
						isSdCardUnmounted=false;            	
						drawFrame();            	    			
					} else
					{
        	    		c.drawColor(Color.BLACK);            		
        	    		drawWaitSdCard(c);
					}
				} else {
					c.drawColor(Color.BLACK);            		
					drawWaitSdCard(c);
				}			
			} else {			
				// drawColor mode puts the centered photo on black; otherwise the bitmap is drawn
				// at the swipe offset, which is 0 without swiping.
				if ((sfondo!=null) && (!sfondo.isRecycled())){            		
					if 	(drawColor) {
						c.drawColor(Color.BLACK);
						c.drawBitmap(sfondo, left, top, null);
					} else
						c.drawBitmap(sfondo,xOffsetWall,0,null);

				}
			}
		}

		
		
		/**
		 * isSfondoPhoto is true when sfondo came from lSfondo, the photo path preference, which is
		 * empty when none is set.
		 */
		private boolean isSfondoPhoto;
		String lSfondo;
		private String sunset;
		private String sunrise;
		/**
		 * Drawable id of the bundled background in sfondo, or 0 after a photo was loaded.
		 */
		private int oldSfondo;

		/**
		 * Replaces sfondo with sfondo1, rescaled for large screens on the same terms as in
		 * onSharedPreferenceChanged.
		 */
		private void loadDefaultSfondo()
		{
			if ((sfondo!=null)&&(!sfondo.isRecycled()))
			{
				sfondo.recycle();						
			}

			sfondo=BitmapFactory.decodeResource(getResources(), R.drawable.sfondo1);
			if (isSfondoDefault){
				if ((screenSizeW>0) && ((screenSizeW>860)||(screenSizeH>860))) 
					if (sfondo!=null)
						if ((sfondo.getWidth()!=screenSizeW*2) && (sfondo.getHeight()!=screenSizeH))
							initializeResourceForGalaxy();
			}			
		}

		private void drawWaitSdCard(final Canvas c){
			String text="Loading Wallpaper...";
			// The text starts a seventh of the width from the left, at half the height.
			c.drawText(text, screenSizeW/7,screenSizeH/2 , mPaintLoading);
		}

		/**
		 * Positions are advanced before drawing, so each frame shows the new state.
		 */
		private void drawSparkle(Canvas c) {
			calculateProjectPoints();
			drawpoint(c);
		}

		/**
		 * Draws the first NUMBER bubbles. A bursting bubble fades and grows: alpha drops by 10 and
		 * rect by 1 pixel per side each frame, so from 255 it shows 25 frames (alpha 245 down to
		 * 5), then restarts as a 1 pixel bubble at its top-left corner and grows again. A drawing
		 * error for one bubble is logged and the others still draw.
		 */
		void drawpoint(Canvas c)

		{			
			if (mOriginalPoints!=null)
			{				
				for (int i = 0; i < NUMBER; i++)
				{


					ThreeDPoint start = mOriginalPoints[i];
					if ((start.isBoom) && (start.alphaBoom>9))
					{
						start.sizeversus=true;
						start.alphaBoom-=10;
						mPaint.setAlpha(start.alphaBoom);
						start.rect.inset(-1, -1);
						c.drawBitmap(boom,null, start.rect,mPaint);
					} else 
					{	
						if (start.isBoom)
						{
							start.isBoom=false;
							start.alphaBoom=255;					
							start.size=1;
							start.sizeversus=true;
							start.rect.set(start.rect.left, start.rect.top, start.rect.left+1, start.rect.top+1);
						}
						try{	
							c.drawBitmap(bolle[start.bubbleType],null, start.rect,mPaintBolle);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
				}				
			}
		}

		/**
		 * Advances the animation one step. Each bubble's position is a sine of the shared phase
		 * INC offset by its startX, so bubbles with different k1/k2 trace different curves. The
		 * size changes by 1 pixel per frame and turns around below minsize or above MAX_SIZE.
		 */
		void calculateProjectPoints() {

			// After a shake SPEED drops by 0.01 per frame; from 1 back to the normal 0.02 that
			// takes about 98 frames, about 5 s at 50 ms. Then the accelerometer listener removed
			// in onSensorChanged is registered again.
			if (isShake) {
				SPEED=(float)(SPEED-0.01);
				if (SPEED<=oldSPEED) {
					SPEED=oldSPEED;
					isShake=false;
					if (isShakeEnabled)
						BubbleWallpaper.this.m_sensorManager.registerListener(this,
								BubbleWallpaper.this.m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
								SensorManager.SENSOR_DELAY_UI);
				}

			}
			INC=INC + SPEED;
			// The phase wraps back to 1 once it reaches 1000; at the normal 0.02 per frame that is
			// about 50,000 frames.
			if (INC>=1e3f) INC=1;
			// About every 5 minutes at one frame per 50 ms
			if (isLocalizationEnabled) {
				contaLocalization++;
				if (contaLocalization>6000) {
					checkSfondoLocalization();
					contaLocalization=0;
				}
			}
			if (mOriginalPoints == null) return;
			for (int i = 0; i < NUMBER; i++)
			{				
				ThreeDPoint p = mOriginalPoints[i];
				// Bursting bubbles keep their rect so drawpoint can grow it in place.
				if (p.isBoom) continue;
				
				int size=p.size;
				boolean verso=p.sizeversus;
					float ang=(float)((ang1*(INC+p.startX))/999.0);

					// The sine term runs from 0 to 1, so newx stays in [0, screenSizeW - size];
					// e.g. width 1080, size 80 and a sine of 0 give 500.
					int newx=(int)((screenSizeW-p.size)*(Math.sin(p.k1*ang)+1.0)*0.5);
					int newy=(int)((screenSizeH-p.size)*(Math.sin(p.k2*ang)+1.0)*0.5);
					p.size=verso?size+1:size-1;
				
					if (p.size<p.minsize)
						p.sizeversus=true;
					else
						if (p.size>MAX_SIZE)
							p.sizeversus=false;
						else
							p.sizeversus=verso;
				
				
					// The rect is sized with the value read before this step; p.size carries the
					// new value into the next frame.
					p.rect.set(newx,newy,newx+size,newy+size);			
				
			}
		}

		/**
		 * Hit-tests from the last bubble down, the one drawn on top, and starts the burst of the
		 * first one containing the touch, so at most one bubble pops per frame. With sound on, one
		 * of five sounds is picked at random.
		 */
		void drawTouchPoint(Canvas c) {
			if ((mTouchX >= 0) && (mTouchY >= 0) && (mOriginalPoints != null)) {
				int n = mOriginalPoints.length;
				for (int i = n - 1; i >= 0; i--) {
					ThreeDPoint p = mOriginalPoints[i];
					if (p.rect.contains((int) mTouchX, (int) mTouchY) && !p.isBoom) {
						p.isBoom=true;
						p.sizeversus=true;
						if (IS_SOUND){
							SoundManager.playSound(randomGenerator.nextInt(5));
						}
						return;
					}
				}
			}
		}

		public void	onAccuracyChanged (Sensor sensor, int accuracy){}
		private boolean isShake=false;

		private long lastUpdate=0;
		private float lastX,lastY,lastZ,lastShake;
		boolean avanti;
		private boolean firstShake=true;
		private float lowspeed=0;
		/**
		 * Detects shakes from the change in summed acceleration between readings: a force above 10
		 * after a calm reading is stored, and a second one in a row counts as a shake; any calm
		 * reading resets it. The first shake after the engine starts is ignored. A shake sets
		 * SPEED to 1 and removes this listener until calculateProjectPoints has slowed back down.
		 */
		public void	onSensorChanged (SensorEvent event){

			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
			long now=event.timestamp;
			float x=event.values[0];
			float y=event.values[1];
			float z=event.values[2];
			if (lastUpdate==0) {
				lastUpdate=now; lastX=x; lastY=y; lastZ=z;lastShake=0;
			} else {

				// Example: sums of 9.8 then 25 give force 15.2, which is stored; a next sum of 9
				// gives 16 and completes the shake.
				float force = Math.abs(Math.abs(x+y+z)-Math.abs(lastX+lastY+lastZ));
				lastX=x;lastY=y;lastZ=z;				
				if  ((force>10)&&(lastShake<10)){ 
					lastShake=force;
				} else
					if  ((force>10)&&(lastShake>10)){ 
						lastShake=0;
						// Clearing lastUpdate makes the next reading only store a new baseline.
						lastUpdate=0;
						if (!firstShake) {
							isShake=true;
							SPEED=1;
							BubbleWallpaper.this.m_sensorManager.unregisterListener(this);	
						}
						firstShake=false;

					} else {
						lastShake=0;					
					} 
			}
		}
		/**
		 * Rechecks the time of day and swaps in that period's drawable when it differs from
		 * intSfondo. It uses the sunrise and sunset cached by onSharedPreferenceChanged; parse
		 * errors are caught and logged.
		 */
		private void checkSfondoLocalization() {
			SimpleDateFormat dateFormatNow = new SimpleDateFormat("HH:mm:ss");
			try{
				String now=dateFormatNow.format(new Date());
				if (
						
						sunrise.equals("null") || sunset.equals("null")
						
						) {
					
				}
				else{
				int nowSun=calculateNow(sunrise,sunset,now);
				int nowSfondo=0;
				switch (nowSun){
				case SUNRISE:
					nowSfondo=R.drawable.sfondo1;					
					break;
				case SUNSET:
					nowSfondo=R.drawable.sfondo2;					
					break;
				case DAY:
					nowSfondo=R.drawable.sfondo4;					
					break;
				case NIGHT:
					nowSfondo=R.drawable.sfondo3;					
					break;
				}
				if (intSfondo!=nowSfondo){

					if ((sfondo!=null)&&(!sfondo.isRecycled()))
					{
						sfondo.recycle();
					}				 
					 sfondo=BitmapFactory.decodeResource(getResources(), nowSfondo);
					 if ((screenSizeW>0) && ((screenSizeW>860)||(screenSizeH>860))) 
						 if (sfondo!=null)
							 if ((sfondo.getWidth()!=screenSizeW*2) && 
									 (sfondo.getHeight()!=screenSizeH))
								 initializeResourceForGalaxy();
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Photo layout modes compared with OPT_FOTO; the swipe layout is mode 4 and has no constant.
	 */
	private static final int OPT_FOTO_STRETCH=1;
	private static final int OPT_FOTO_SCALE=2;
	private static final int OPT_FOTO_ORIGINAL=3;
	/**
	 * Decodes the photo at the content URI lSfondo into sfondo, fitted to the screen according to
	 * OPT_FOTO. The URI is opened once to read only the dimensions, then again for the real decode
	 * with a power-of-two sample size to limit memory. On failure sfondo is left null; a missing
	 * file also sets isSdCardUnmounted for a later retry, and an OutOfMemoryError sets UriSfondo
	 * to "out".
	 */
	public void getSfondo(String lSfondo)
	{
		
		Uri foto=Uri.parse(lSfondo);
		InputStream is=null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		xOffsetWall=0;
		// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		Bitmap mBitmapPhoto;
		try
		{
			try
			{
				   is = getContentResolver().openInputStream(foto);         			
				   BitmapFactory.decodeStream(is, null, options);
				   is.close();
			}catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				isSdCardUnmounted=true;			
				try{
					is=getContentResolver().openInputStream(foto);         			
				}catch (Exception ex) { ex.printStackTrace();}
				if (is!=null) is.close();
				sfondo=null;
				return;
			} catch (OutOfMemoryError om) {
				om.printStackTrace();
				if (is!=null) is.close();
				UriSfondo="out";
				sfondo=null;
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				if (is!=null) is.close();
				sfondo=null;
				return;
			}

				rectScreen=new Rect(0, 0, screenSizeW, screenSizeH);
				
                // A path with the marker text, or a swipe-mode photo at least screen high and
                // exactly twice the screen width, is decoded as is and drawn at the origin.
                if 		(
                		(		
                				(lSfondo!=null)
                				&&
                				(lSfondo.contains("1473labswall_"))
                				)
								||
							  ((				  (options.outHeight>=screenSizeH) &&
                					 (options.outWidth==2*screenSizeW) )
                					 && (OPT_FOTO==4))
                					 
				)
						{
							sfondo=BitmapFactory.decodeStream(is=getContentResolver().openInputStream(foto), rectScreen, null);
							
							drawColor=false;
							isSfondoDefault=true;
							top=0;left=0;
							return;
						}
                
				// Stretch mode samples the image down, then stretches it to the screen size
				// regardless of its aspect ratio.
				if (OPT_FOTO==OPT_FOTO_STRETCH){
					drawColor=false; 
					int opsSize=1;
					// The sample ratio is taken along the axis that differs more from the screen
					// and rounded down to a power of two. Example: 4000 by 3000 on 1080 by 1920
					// compares 1080 with 2920, so width wins; 4000/1080 is 3 in integer division,
					// giving a sample size of 2 and a 2000 by 1500 decode. Images under 20,000
					// pixels are not sampled.
					Boolean scaleByHeight=Math.abs(options.outHeight - screenSizeH) >= Math.abs(options.outWidth - screenSizeW);
					if(options.outHeight * options.outWidth * 2 >= 200*200)
						try{
		                    double sampleSize = scaleByHeight
		                    ? options.outHeight / screenSizeH
		                    : options.outWidth / screenSizeW;
		            	    opsSize=(int) Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
						}catch (Exception e) {
							e.printStackTrace();
						}
		            BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inDither=true;
		            opts.inPreferredConfig=Bitmap.Config.RGB_565;
		            opts.inSampleSize=opsSize;
		            mBitmapPhoto=BitmapFactory.decodeStream(is=getContentResolver().openInputStream(foto), rectScreen, opts);					
					// createScaledBitmap can return the source itself when no scaling is needed,
					// so the source is recycled only if a new bitmap was made.
					sfondo=Bitmap.createScaledBitmap(mBitmapPhoto, screenSizeW, screenSizeH, false);
					if (sfondo!=mBitmapPhoto) mBitmapPhoto.recycle();
					
				}

				// Scale mode keeps the aspect ratio, fitting the axis that differs more from the
				// screen and centering the result on black when it falls short.
				if (OPT_FOTO==OPT_FOTO_SCALE){

					int opsSize=1;
					Boolean scaleByHeight=Math.abs(options.outHeight - screenSizeH) >= Math.abs(options.outWidth - screenSizeW);
					if(options.outHeight * options.outWidth * 2 >= 200*200)
						try{
		                    double sampleSize = scaleByHeight
		                    ? options.outHeight / screenSizeH
		                    : options.outWidth / screenSizeW;
		            	    opsSize=(int) Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
						}catch (Exception e) {
							e.printStackTrace();
						}
		            BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inDither=true;
		            opts.inPreferredConfig=Bitmap.Config.RGB_565;
		            opts.inSampleSize=opsSize;
		            sfondo=BitmapFactory.decodeStream(is=getContentResolver().openInputStream(foto), rectScreen, opts);						
					int temp=0;

					if ((sfondo.getWidth()>=screenSizeW) && (sfondo.getHeight()>=screenSizeH))

					{
						// Example: a 2000 by 1500 decode on 1080 by 1920 compares 420 with 920, so
						// the width is fitted: 1500*1080/2000 gives 1080 by 810, and top becomes
						// 960-405 = 555.
						if (Math.abs(sfondo.getHeight() - screenSizeH) >= Math.abs(sfondo.getWidth() - screenSizeW))
						{
							temp=sfondo.getWidth()*screenSizeH;
							temp/=sfondo.getHeight();
							sfondo=Bitmap.createScaledBitmap(sfondo,temp,screenSizeH, false);

						} else {
							temp=sfondo.getHeight()*screenSizeW;
							temp/=sfondo.getWidth();
							sfondo=Bitmap.createScaledBitmap(sfondo,screenSizeW,temp, false);							
						}
						if  ((sfondo.getWidth()<screenSizeW) || (sfondo.getHeight()<screenSizeH))
						{
							drawColor=true;
							if (sfondo.getHeight()<screenSizeH)
							{	    								
								top = (screenSizeH/2)-(sfondo.getHeight()/2);
							}else top=0;
							if (sfondo.getWidth()<screenSizeW)
							{	    								
								left = (screenSizeW/2)-(sfondo.getWidth()/2);
							}else left =0;							
						}

					} else {
						// Smaller than the screen on some axis: drawn unscaled and centered.
						drawColor=true;
						if (sfondo.getHeight()<screenSizeH){	    								
							top = (screenSizeH/2)-(sfondo.getHeight()/2);
						}else top=0;
						if (sfondo.getWidth()<screenSizeW){	    								
							left = (screenSizeW/2)-(sfondo.getWidth()/2);
						}else left =0;	    						
					}									
					
				}

				// Original mode keeps the pixels at their sampled size and crops the center to the
				// screen; an image that fits entirely is centered on black instead.
				if (OPT_FOTO==OPT_FOTO_ORIGINAL)
				{

					drawColor=false;

					float opsSize=1.0f;
					Boolean scaleByHeight=Math.abs(options.outHeight - screenSizeH) >= Math.abs(options.outWidth - screenSizeW);
					if(options.outHeight * options.outWidth * 2 >= 200*200)
						try{
		                    // An image exactly screen high and twice the screen width is decoded
		                    // at full size.
		                    double sampleSize = 
		                    	(((options.outHeight==screenSizeH)&&(options.outWidth==2*screenSizeW)))?1.0:
		                    scaleByHeight
		                    ? options.outHeight / screenSizeH
		                    : options.outWidth / screenSizeW;
		            	    opsSize=(float) Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
						}catch (Exception e) {
							e.printStackTrace();
						}
		            BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = true;
						opts.inPreferredConfig=Bitmap.Config.RGB_565;
					opts.inSampleSize = (int) opsSize;

		            mBitmapPhoto=BitmapFactory.decodeStream(is=getContentResolver().openInputStream(foto), rectScreen, opts);					

					if (mBitmapPhoto.getHeight()<=screenSizeH &&
							mBitmapPhoto.getWidth()<=screenSizeW){
						top = (screenSizeH/2)-(mBitmapPhoto.getHeight()/2);
						left = (screenSizeW/2)-(mBitmapPhoto.getWidth()/2);
						drawColor=true;
						sfondo=mBitmapPhoto;
					} else
						if ((mBitmapPhoto.getHeight()<=screenSizeH))
						{
							// Height fits but width is larger: scale to screen height and crop the
							// middle. E.g. 1600 by 1000 on 720 by 1280 gives wCrop 2048 and a crop
							// from x = 1024-360+1 = 665.
							int wCrop=(mBitmapPhoto.getWidth()*screenSizeH)/mBitmapPhoto.getHeight();
							Bitmap mBitmapScaled= Bitmap.createScaledBitmap(mBitmapPhoto, 
									wCrop,screenSizeH, false);
							if (mBitmapScaled!=mBitmapPhoto) mBitmapPhoto.recycle();
							sfondo=Bitmap.createBitmap(mBitmapScaled, (wCrop/2)-(screenSizeW /2)+1 , 0, screenSizeW, screenSizeH);
							if (sfondo!=mBitmapScaled) mBitmapScaled.recycle();
						} else
							if (mBitmapPhoto.getWidth()<=screenSizeW)
							{
								int hCrop=(mBitmapPhoto.getHeight()*screenSizeW)/mBitmapPhoto.getWidth();
								Bitmap mBitmapScaled= Bitmap.createScaledBitmap(mBitmapPhoto, 
										screenSizeW,hCrop, false);
								if (mBitmapScaled!=mBitmapPhoto) mBitmapPhoto.recycle();
								sfondo=Bitmap.createBitmap(mBitmapScaled, 0 , (hCrop/2)-(screenSizeH /2)+1, screenSizeW, screenSizeH);
								if (sfondo!=mBitmapScaled) mBitmapScaled.recycle();
							} else
							{
								sfondo=Bitmap.createBitmap(mBitmapPhoto, (mBitmapPhoto.getWidth()/2)-(screenSizeW /2)+1, (mBitmapPhoto.getHeight()/2)-(screenSizeH /2)+1, screenSizeW, screenSizeH);							
								mBitmapPhoto.recycle();
							}
				}
				// Swipe mode builds a bitmap twice the short screen side wide and the long side
				// high in either orientation, so the launcher offset can pan across it.
				if (OPT_FOTO==4)
				{
					drawColor=false;
					IS_SWIPE=true;
					int h=screenSizeH;
					int w=screenSizeW;	
					if (w>h) {
						h=screenSizeW;
						w=screenSizeH;
					}

					double opsSize=1.0;
					Boolean
					scaleByHeight=Math.abs(options.outHeight - h) >= Math.abs(options.outWidth - (2*w));
					if(options.outHeight * options.outWidth * 2 >= 200*200)
						try{
		                    double sampleSize = 
		                    scaleByHeight
		                    ? options.outHeight / h
		                    : options.outWidth / (2*w);
		            	    // When the image is smaller than the target on the chosen axis, the
		            	    // integer ratio is 0, its logarithm is negative infinity and opsSize
		            	    // becomes 0; an inSampleSize of 0 decodes at full size.
		            	    opsSize=Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
						}catch (Exception e) {
							e.printStackTrace();
						}
		            BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inDither=true;
		            opts.inPreferredConfig=Bitmap.Config.RGB_565;
		            opts.inSampleSize=(int) opsSize;
		            rectScreen.set(0, 0, 2*w, h);
		            mBitmapPhoto=BitmapFactory.decodeStream(is=getContentResolver().openInputStream(foto), rectScreen, opts);

					// opsSize 0 marks that small-image case: the image is cropped around its
					// center when the width falls short by more than the height, otherwise from
					// the top-left corner, and then stretched to 2w by h.
					if 	(opsSize==0d){	    	

						// scaleFactorx is the bitmap width over 2w, so sizx comes back to about
						// the bitmap width and the crop spans nearly the whole bitmap.
						float scaleFactorx=(float)mBitmapPhoto.getWidth()/(float)(2*w);
						float scaleFactory=(float)mBitmapPhoto.getHeight()/(float)h;

						if (2*w-mBitmapPhoto.getWidth()>h-mBitmapPhoto.getHeight())
						{

							int sizx=(int)(2*w*scaleFactorx);
							int sizy=(int)(h*scaleFactory);



							int halfSizx=sizx/2;
							int halfSizy=sizy/2;


							float metax0=mBitmapPhoto.getWidth()/2-halfSizx;
							float metax1=mBitmapPhoto.getWidth()/2+halfSizx;
							float metay0=mBitmapPhoto.getHeight()/2-halfSizy;
							float metay1=mBitmapPhoto.getHeight()/2+halfSizy;
							if (metay0<0) metay0=0f;
							if (metax0<0) metax0=0f;
							Bitmap finale=Bitmap.createBitmap(mBitmapPhoto, (int)metax0, (int)metay0, (int)(metax1-metax0), (int)(metay1-metay0));
							sfondo=Bitmap.createScaledBitmap(finale, 2*w, h,false);
							mBitmapPhoto.recycle();
							finale.recycle();
						} else 
						{

							int sizx=(int)(2*w*scaleFactorx);
							int sizy=(int)(h*scaleFactory);



							int halfSizx=sizx/2;
							int halfSizy=sizy/2;

									float metax0=w -halfSizx;
									float metax1=w +halfSizx;
									if (metax1>w)
									{
										float excedeed=metax1-w;
										metax0=metax0-excedeed;
										metax1=metax1-excedeed;
									}

									float metay0=h/2 +(-halfSizy);
									float metay1=h/2 +(halfSizy);

									Bitmap finale=Bitmap.createBitmap(mBitmapPhoto, 0, 0, (int)(metax1-metax0), (int)(metay1-metay0));

									sfondo=Bitmap.createScaledBitmap(finale, 2*w, h,false);

									mBitmapPhoto.recycle();
									finale.recycle();
						}
					} else
						if (mBitmapPhoto.getHeight()<=h &&
								mBitmapPhoto.getWidth()<=2*w){
							top = (h/2)-(mBitmapPhoto.getHeight()/2);
							left = w-(mBitmapPhoto.getWidth()/2);
							drawColor=true;
							sfondo=mBitmapPhoto;	    					
						} else
							if ((mBitmapPhoto.getHeight()<=h))
							{
								int wCrop=(mBitmapPhoto.getWidth()*h)/mBitmapPhoto.getHeight();							
								mBitmapPhoto= Bitmap.createScaledBitmap(mBitmapPhoto, 
										wCrop,h, false);
								sfondo=Bitmap.createBitmap(mBitmapPhoto, (wCrop/2)-w + 1 , 0, 2*w, h);
								mBitmapPhoto.recycle();
							} else
								if (mBitmapPhoto.getWidth()<=2*w)
								{
									int hCrop=(mBitmapPhoto.getHeight()*2*w)/mBitmapPhoto.getWidth();
									mBitmapPhoto= Bitmap.createScaledBitmap(mBitmapPhoto, 
											2*w,hCrop, false);
									sfondo=Bitmap.createBitmap(mBitmapPhoto, 0 , (hCrop/2)-(h /2)+1 , 2*w, h);
									mBitmapPhoto.recycle();
								} else
								{
									sfondo=Bitmap.createBitmap(mBitmapPhoto, 
											(mBitmapPhoto.getWidth()/2)-w+1, 
											(mBitmapPhoto.getHeight()/2)-(h /2)+1,
											w*2, h);	
									mBitmapPhoto.recycle();
								}

				}
				// Any result still smaller than the screen is drawn centered on black.
				if ((sfondo!=null) && ((sfondo.getWidth()<screenSizeW)|| (sfondo.getHeight()<screenSizeH))){
					drawColor=true;
					}
			}
           	catch (FileNotFoundException e) {
           		sfondo=null;
           		e.printStackTrace();
           	} catch (Exception e) {
           		sfondo=null;
           		e.printStackTrace();
       		} finally
       		{
           	// Runs on every exit, including the early returns above, closing the stream held in
           	// is.
           	try {
           		if (is!=null)
           		is.close();
           		is=null;
			} catch (IOException e) {
				e.printStackTrace();
			}
       		}    	
		
	}

	// Returns SUNRISE or SUNSET within 90 minutes of them, otherwise DAY or NIGHT
	private int calculateNow(String aSunrise,String aSunset,String aNow)
	{

		// Times are turned into minutes after midnight and seconds are ignored. Example: sunrise
		// 06:30 is 390 and now 07:45 is 465, 75 minutes apart, so SUNRISE. A string without a
		// colon throws, which both callers catch.
		String[] nowsplit=aNow.split(":");
		int oraNow=Integer.parseInt(nowsplit[0]); 
		int minutiNow=Integer.parseInt(nowsplit[1]); 
		int contaNow=(60*oraNow)+minutiNow;
				
		String[] sunrisesplit=aSunrise.split(":");
		int oraSunrise=Integer.parseInt(sunrisesplit[0]); 
		int minutiSunrise=Integer.parseInt(sunrisesplit[1]); 
		int contaSunrise=(60*oraSunrise)+minutiSunrise;
		
		String[] sunsetsplit=aSunset.split(":");
		int oraSunset=Integer.parseInt(sunsetsplit[0]); 
		int minutiSunset=Integer.parseInt(sunsetsplit[1]); 
		int contaSunset=(60*oraSunset)+minutiSunset;
		
		
		if (Math.abs(contaNow-contaSunrise)<=90) return SUNRISE;
		if (Math.abs(contaNow-contaSunset)<=90) return SUNSET;
		// Outside the 90 minute windows, DAY needs now strictly between sunrise and sunset; every
		// other time, including times past midnight, is NIGHT.
		if (contaNow>contaSunrise && contaNow<contaSunset) return DAY;
		return NIGHT;

	}
}
