/*
 * Runs an animated live wallpaper that draws a scaled background image with two lists of moving
 * sprites on top, redrawn by a Handler loop. onCreate decodes the sprite bitmaps and reads shared
 * preferences. onSurfaceCreated records the canvas size, loads the background and posts the first
 * tick. Each drawFrame can add one sprite to each list every fifth frame, draws the visible part
 * of both lists, then schedules the next tick frameDelay milliseconds later. Preference changes
 * update the engine's fields and usually empty the lists, and touches reach onDown through a
 * GestureDetector, which marks nearby sprites active so they call fleeFrom on later frames.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class FishFallingService extends WallpaperService  {
	private FishEngine engine;
	/**
	 * Set from the real canvas size in onSurfaceCreated and handed to every new DriftingSprite;
	 * until then both are 0.
	 */
	static int screenHeight, screenWidth; 
	/**
	 * Static, so it outlives any one engine; holds the unblurred scaled image and is null when the
	 * background key matches no image.
	 */
	public static Bitmap sourceBackground;
	/**
	 * Reused by blurBitmap as both its working copy and its result, so each blur replaces the
	 * reference from the previous one.
	 */
	Bitmap blurredBitmap;


	 
	@Override
     public WallpaperService.Engine onCreateEngine() {
         // Each call overwrites the field, so only the most recently created engine is referenced
         // here.
         engine = new FishEngine();

         return engine;
     }

     @Override
     public void onDestroy() {
         engine = null;

         super.onDestroy();
     }

     private class FishEngine extends WallpaperService.Engine implements 
     	GestureDetector.OnGestureListener, SharedPreferences.OnSharedPreferenceChangeListener{

         /**
          * Last onDown position; both start at -1 in onCreate and are passed to fleeFrom for
          * active sprites.
          */
         private float touchX;                    
         private float touchY;                    
         /**
          * Starts at -1 in onCreate, so the first drawFrame raises it to 0 and 0 % 5 == 0 spawns a
          * sprite at once; it wraps at 10000, a multiple of 5, so the every-fifth-frame rhythm
          * survives the wrap.
          */
         private int frameCount;                  
         private Paint paint;
         /**
          * Milliseconds between ticks, parsed from a preference with default "40", which gives at
          * most about 25 frames per second (1000 / 40); time spent drawing adds to it.
          */
         private int frameDelay;                   
         private boolean visible;
         /**
          * A Handler built without a Looper binds to the thread that constructs the engine, so
          * every drawFrame runs on that thread, the same one that delivers the lifecycle callbacks
          * below.
          */
         private Handler frameHandler = new Handler() {         	            

             @Override
             public void handleMessage(Message msg) {
                 super.handleMessage(msg);

                 // 0 is the only message code this class sends; the retry runs drawFrame a second
                 // time after a NullPointerException, and a second failure is not caught here.
                 if (msg.what == 0) {
                	 try {
                		 drawFrame();
                     } catch(NullPointerException e) {
                         e.printStackTrace();
                         drawFrame();
                     }
                 }
             }

         };
         private Random random;
         
         private GestureDetector gestureDetector;
          /**
           * Display size in pixels, fixed in the constructor; computeScale uses them, while
           * sprites use the canvas size in screenHeight and screenWidth.
           */
          private final int viewHeight, viewWidth;
         /**
          * Each list gains at most one sprite every fifth frame while it holds fewer than 101, and
          * is emptied by several preference changes.
          */
         private ArrayList<DriftingSprite> bubbles;
         private ArrayList<DriftingSprite> fishes;
         
         /**
          * Decoded once in onCreate and recycled in onSurfaceDestroyed; the five images of each
          * group are the choices offered by the selection preferences.
          */
         private Bitmap bubbleImage1,bubbleImage2,bubbleImage3,bubbleImage4,bubbleImage5  , 
         fishImage1,fishImage2,fishImage3,fishImage4,fishImage5,background ;
         
         /**
          * bubbleCount caps how many entries of each list are moved, drawn and hit-tested, not how
          * many are stored.
          */
         private int fishDirection, bubbleCount; 
 		 /**
 		  * Raw preference strings; bubbleSize is passed as a string to every DriftingSprite, both
 		  * bubbles and fishes.
 		  */
 		 private String backgroundKey, bubbleSelection, fishSelection, bubbleCountValue,bubbleSize,fishDirectionValue ;
 		 private Bitmap spareBitmap1,spareBitmap2,spareBitmap3,spareBitmap4,spareBitmap5,
 		 spareBitmap6,spareBitmap7,spareBitmap8,spareBitmap9,spareBitmap10 ;

 		/**
 		 * When false, onDown still records the touch point but activates no sprite in either list.
 		 */
 		boolean touchBubbleEnabled;
		
 
	         FishEngine() {
	        	 
	     		 
	     		    // Full display metrics, which can differ from the surface size read later from
	     		    // the canvas.
	     		    DisplayMetrics metrics = FishFallingService.this.getResources().getDisplayMetrics();
	     		   viewWidth = metrics.widthPixels;
	     		    viewHeight = metrics.heightPixels;
	         }
	         

	         private void drawBackground(Canvas canvas) {
	        	 
	        	 // Scales to the current canvas size on every frame and keeps the scaled copy in
	        	 // the field, so the field always holds the canvas-sized version afterwards.
	        	 background = Bitmap.createScaledBitmap(background, canvas.getWidth(), canvas.getHeight(), true);
		         canvas.drawBitmap(background, 0, 0, paint); 	        
	        
	         }

	         private void drawFrame() {
	             // Returning without reposting ends the loop; only onVisibilityChanged(true) or
	             // onSurfaceCreated posts a new tick.
	             if (!visible) {
	                 return;
	             }

	             frameCount++;

	             if (frameCount >= 10000) {
	                 frameCount = 0;
	             }
	             
	             // direction 0 = bubbles only, 1 = fishes only, 2 = both
	             if((fishDirection==0 || fishDirection==2) && frameCount%5==0 && bubbles.size()<101) {
	            	 // Falls back to bubbleImage1 when bubbleSelection matches none of the keys
	            	 // "0" to "5".
	            	 Bitmap temp=bubbleImage1;
	            	 switch(bubbleSelection) {	            	
	            	 case "0":
    		        	int ballNo1=random.nextInt(4)+1;
    		        	switch(ballNo1){
    		        	case 1:		
    		        	temp=bubbleImage1;		
    		        	break;
    		        	case 2:		
    		        	temp=bubbleImage2;		
    		        	break;
    		        	case 3:
    		        	temp= bubbleImage3;	
    		        	break;
    		        	case 4:
    		        	  temp= bubbleImage4;  
    		        	break;
    		        	case 5:
    		        		temp= bubbleImage5;         
    		        	break;
    		        	}
    		        	break;
    		        	
	            	 // For keys "1" to "5" every random outcome maps to the same image, so the
	            	 // draw only advances the Random sequence.
	            	 case "1":
	     		        	int ballNo=random.nextInt(4)+1;
	     		        	switch(ballNo){
	     		        	case 1:		
	     		        	temp=bubbleImage1;		
	     		        	break;
	     		        	case 2:		
	     		        		temp=bubbleImage1;		
	     		        	break;
	     		        	case 3:
	     		        		temp= bubbleImage1;	
	     		        	break;
	     		        	case 4:
	     		        		  temp= bubbleImage1;  
	     		        	break;
	     		        		    		  
	     		        	}
	     		        	break;
	     		        	 case "2":
	     		        			int ballNo2=random.nextInt(4)+1;
	     		        			switch(ballNo2){
	     		        			case 1:		
	     		        			temp=bubbleImage2;		
	     		        			break;
	     		        			case 2:		
	     		        			temp=bubbleImage2;		
	     		        			break;
	     		        			case 3:
	     		        			temp= bubbleImage2;	
	     		        			break;
	     		        			case 4:
	     		        			  temp= bubbleImage2;  
	     		        			break;
	     		        			}
	     		        		break;
		        			   case "3":
		        			
		        			int ballNo3=random.nextInt(4)+1;
		        			switch(ballNo3){
		        			case 1:		
		        			temp=bubbleImage3;		
		        			break;
		        			case 2:		
		        			temp=bubbleImage3;		
		        			break;
		        			case 3:
		        			temp= bubbleImage3;	
		        			break;
		        			case 4:
		        			  temp= bubbleImage3;  
		        			break;
		          		   
		        			}
		        			break;
			        			    
		        			case "4":		        			
		        			int ballNo4=random.nextInt(4)+1;
		        			switch(ballNo4){
		        			case 1:		
		        			temp=bubbleImage4;		
		        			break;
		        			case 2:		
		        			temp=bubbleImage4;		
		        			break;
		        			case 3:
		        			temp= bubbleImage4;	
		        			break;
		        			case 4:
		        			  temp= bubbleImage4;  
		        			break;	        		
		        			}
		        			break;
			        				
		        			case "5":		        			
		        			int ballNo5=random.nextInt(5)+1;
		        			switch(ballNo5){
		        			case 1:		
		        			temp=bubbleImage5;		
		        			break;
		        			case 2:		
		        			temp=bubbleImage5;		
		        			break;
		        			case 3:
		        			temp= bubbleImage5;	
		        			break;
		        			case 4:
		        			  temp= bubbleImage5;  
		        			break;
		        			case 5:
		        			temp= bubbleImage5;		
		        			break;		        			
		        			}
		        			break;					
					}
	            	 
	             // The sprite captures the screen size and bubbleSize at creation, so later
	             // changes affect only sprites created after them.
	             DriftingSprite bubbleSprite = new DriftingSprite(temp, screenHeight, screenWidth,bubbleSize);
	             
	                 bubbles.add(bubbleSprite);   	  	            	 
	             }
	             
	             if((fishDirection==1 || fishDirection==2) && frameCount%5==0 && fishes.size()<101) {
	            	 // Fishes also fall back to bubbleImage1 when fishSelection matches none of
	            	 // the keys.
	            	 Bitmap temp=bubbleImage1;
	            	 switch(fishSelection) {	            	
	            	 case "0":
    		        	int ballNo1=random.nextInt(4)+1;
    		        	switch(ballNo1){
    		        	case 1:		
    		        	temp=fishImage1;		
    		        	break;
    		        	case 2:		
    		        	temp=fishImage2;		
    		        	break;
    		        	case 3:
    		        	temp= fishImage3;	
    		        	break;
    		        	case 4:
    		        	  temp= fishImage4;  
    		        	break;
    		        	case 5:
    		        		temp= fishImage5;         
    		        	break;
    		        	}
    		        	break;
    		        	
	            	 case "1":
	     		        	int ballNo=random.nextInt(4)+1;
	     		        	switch(ballNo){
	     		        	case 1:		
	     		        	temp=fishImage1;		
	     		        	break;
	     		        	case 2:		
	     		        		temp=fishImage1;		
	     		        	break;
	     		        	case 3:
	     		        		temp= fishImage1;	
	     		        	break;
	     		        	case 4:
	     		        		  temp= fishImage1;  
	     		        	break;
	     		        		    		  
	     		        	}
	     		        	break;
	     		        	 case "2":
	     		        			int ballNo2=random.nextInt(4)+1;
	     		        			switch(ballNo2){
	     		        			case 1:		
	     		        			temp=fishImage2;		
	     		        			break;
	     		        			case 2:		
	     		        			temp=fishImage2;		
	     		        			break;
	     		        			case 3:
	     		        			temp= fishImage2;	
	     		        			break;
	     		        			case 4:
	     		        			  temp= fishImage2;  
	     		        			break;
	     		        			}
	     		        		break;
		        			   case "3":
		        			
		        			int ballNo3=random.nextInt(4)+1;
		        			switch(ballNo3){
		        			case 1:		
		        			temp=fishImage3;		
		        			break;
		        			case 2:		
		        			temp=fishImage3;		
		        			break;
		        			case 3:
		        			temp= fishImage3;	
		        			break;
		        			case 4:
		        			  temp= fishImage3;  
		        			break;
		        			}
		        			break;
			        			    
		        			case "4":		        			
		        			int ballNo4=random.nextInt(4)+1;
		        			switch(ballNo4){
		        			case 1:		
		        			temp=fishImage4;		
		        			break;
		        			case 2:		
		        			temp=fishImage4;		
		        			break;
		        			case 3:
		        			temp= fishImage4;	
		        			break;
		        			case 4:
		        			  temp= fishImage4;  
		        			break;	        		
		        			}
		        			break;
			        				
		        			case "5":		        			
		        			int ballNo5=random.nextInt(5)+1;
		        			switch(ballNo5){
		        			case 1:		
		        			temp=fishImage5;		
		        			break;
		        			case 2:		
		        			temp=fishImage5;		
		        			break;
		        			case 3:
		        			temp= fishImage5;	
		        			break;
		        			case 4:
		        			  temp= fishImage5;  
		        			break;
		        			case 5:
		        			temp= fishImage5;		
		        			break;		        			
		        			}
		        			break;					
					}
	            	 
	             // Fish sprites take their size from the same bubbleSize preference as bubbles.
	             DriftingSprite fishSprite = new DriftingSprite(temp, screenHeight, screenWidth,bubbleSize);
                 fishes.add(fishSprite);	
	              	  	            	 
	             }
	             try {
	            	 Canvas canvas;        
	            	 	SurfaceHolder surfaceHolder = getSurfaceHolder();         
	            	 	// If the surface is not ready, the call yields no usable canvas; the
	            	 	// resulting exception lands in the outer catch before the next tick is
	            	 	// posted, so the loop stops.
	            	 	canvas = surfaceHolder.lockCanvas();
	            	 	// Fills the canvas with black first, so any area the background leaves
	            	 	// uncovered shows black.
	            	 	canvas.drawRGB(0, 0, 0);
	            	 	drawBackground(canvas);
	            	 	
	            	 	// Only the first min(bubbleCount, size) entries take part; with
	            	 	// bubbleCount 20 and 101 stored bubbles, entries 20 to 100 are kept but
	            	 	// neither moved nor drawn.
	            	 	for(int i=0,count=Math.min(bubbleCount,bubbles.size()); i<count; i++) {
	            	 		DriftingSprite temp =bubbles.get(i);
	            	 		
	            	 		// Inactive sprites take their normal step while active ones react to
	            	 		// the last touch point; both are drawn afterwards.
	            	 		if(!temp.isActive())
	            	 			temp.move(2);
	            	 		else
	            	 			temp.fleeFrom(touchX, touchY);
	            			temp.draw(canvas,paint);
	            	 	}
	            	 	
	            	 	// The fish list is capped by the same bubbleCount.
	            	 	for(int i=0, count=Math.min(bubbleCount,fishes.size()); i<count; i++) {
	            	 		DriftingSprite temp =fishes.get(i);
	            	 		
	            	 		if(!temp.isActive())
	            	 			temp.move(0);
	            	 		else
	            	 			temp.fleeFrom(touchX, touchY);
	            			temp.draw(canvas,paint);
	            	 	}
	            	 	
	            	 	try {
					 	// The next tick is queued only after the frame posts; an
					 	// IllegalArgumentException here skips the repost, ending the loop.
					 	surfaceHolder.unlockCanvasAndPost(canvas);			
					 	frameHandler.sendEmptyMessageDelayed(0, frameDelay);
						}
					 	catch (IllegalArgumentException e) {
							e.printStackTrace();	
					 	 }
	    		 
	    	 } catch(Exception e) {
	    		 e.printStackTrace();
	    	 }
          }
    

         /**
          * Replaces the current background: recycles the old one, decodes the chosen image and, if
          * FishSettingsActivity.blurRadius is non-zero, blurs it with that radius at one tenth
          * scale. Keys "0" to "6" select slidebg1 to slidebg7; any other key leaves
          * sourceBackground null.
          */
         private void loadBackground(String backgroundValue){
        	 // Guards against recycling twice when the same bitmap is already recycled.
        	 if(background != null && !background.isRecycled()) {
					
    			 background.recycle();
				 background = null;
         }
        	 
        	 FishFallingService.sourceBackground=null;
        	 
			 if(backgroundValue.equals("0")) {   
				 FishFallingService.sourceBackground=loadScaledBitmap(FishFallingService.this.getResources(),R.drawable.slidebg1);
			 } else if(backgroundValue.equals("1")) {
				 FishFallingService.sourceBackground= loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg2);	
			 } else if(backgroundValue.equals("2")) {
				 FishFallingService.sourceBackground= loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg3);
			 } else if(backgroundValue.equals("3")) {
				 FishFallingService.sourceBackground= loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg4);
			 } else if(backgroundValue.equals("4")) { 
				 FishFallingService.sourceBackground= loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg5);
			 } else if(backgroundValue.equals("5")) { 
				 FishFallingService.sourceBackground= loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg6);
			 } else if(backgroundValue.equals("6")) { 
				 FishFallingService.sourceBackground= loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg7);
			 } 
			
			 
					
					 // With a zero radius background and sourceBackground are the same object;
					 // with a negative radius blurBitmap returns null, leaving background null.
					 if(FishSettingsActivity.blurRadius==0)
					 background=FishFallingService.sourceBackground;
						else
					 background=blurBitmap( FishFallingService.sourceBackground,0.1f,FishSettingsActivity.blurRadius);
					 
			 }

     /**
      * Decodes a drawable sized for the display: a bounds-only pass finds the source size,
      * computeScale picks the factor, then a full decode is scaled to scaledWidth by scaledHeight,
      * which are also left in those fields.
      */
     public Bitmap loadScaledBitmap(Resources res, int resId) {	
			 			
		        final BitmapFactory.Options options = new BitmapFactory.Options();	       
		        // With inJustDecodeBounds the decode allocates no pixels and only fills outWidth
		        // and outHeight.
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeResource(res, resId, options);
		        
			   int srcHeight = options.outHeight;
			   int srcWidth = options.outWidth;

			   float scale = computeScale(options, srcWidth, srcHeight);
			   scaledWidth = (int) (srcWidth * scale);
			   scaledHeight = (int) (srcHeight * scale);
				
				 BitmapFactory.Options opt = new BitmapFactory.Options();  
				 opt.inDither=false;
				 opt.inPurgeable=true;
				 opt.inInputShareable=true;

				 Bitmap bitmap = BitmapFactory.decodeResource(res, resId,opt);			
					// Retries the scale every 500 ms for as long as it throws OutOfMemoryError; an
					// interrupt only prints the stored error and the loop keeps trying.
					while (true) {
					     try {
					    	 bitmap= Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
					         break;
					     } catch (OutOfMemoryError exception) {
					         try {
					             Thread.sleep(500);
					         }
					         catch (InterruptedException e) {
					        	exception.printStackTrace();
					         }
					     }
					}		        

			      return bitmap;
			 }
	  /**
	   * Written by each loadScaledBitmap call, so they describe the last image loaded.
	   */
	  int scaledWidth, scaledHeight;
	     /**
	      * Fits the source to the display height, then widens it if that leaves it narrower than
	      * twice the display width. Example on a 1080x1920 display: a 1000x800 image gets 1920 /
	      * 800 = 2.4, width 2400 >= 2160, result 2400x1920; a 600x1000 image gets 1.92, width 1152
	      * < 2160, so the scale becomes 2160 / 600 = 3.6, result 2160x3600.
	      */
	     float computeScale(BitmapFactory.Options options, int srcWidth, int srcHeight) {
	    	    float scale = (float) viewHeight / srcHeight;

	    	    int destWidth = (int) (srcWidth * scale);
	    	    // A single factor scales both axes, so the aspect ratio stays the same either way.
	    	    if (destWidth < viewWidth*2) {
	    	       scale = (float) (viewWidth*2) / srcWidth;
	    	    }

	    	    return scale;
	    	 }
     
         @Override
         public void onCreate(SurfaceHolder surfaceHolder) {
             super.onCreate(surfaceHolder);
             // The lists must exist before any tick runs, since drawFrame and onDown read their
             // sizes.
             bubbles = new ArrayList<DriftingSprite>();
             fishes = new ArrayList<DriftingSprite>();

             // Loads the first background before the preference is read; onSurfaceCreated later
             // loads the chosen one through loadBackground.
             FishFallingService.sourceBackground=loadScaledBitmap(FishFallingService.this.getResources(), R.drawable.slidebg1);
             bubbleImage1 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.bottom1);
             bubbleImage2 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.bottom2);
             bubbleImage3 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.bottom3);
             bubbleImage4 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.bottom4);
             bubbleImage5 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.bottom5);
             fishImage1 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.fish1);
             fishImage2 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.fish2);
             fishImage3 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.fish3);
             fishImage4 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.fish4);
             fishImage5 = BitmapFactory.decodeResource(
            		 FishFallingService.this.getResources(), R.drawable.fish5);
             
             paint = new Paint();
             paint.setAntiAlias(true);
             frameCount = -1;        

             random = new Random();
             // The engine itself is the listener, so onDown and the other gesture callbacks below
             // receive the events forwarded by onTouchEvent.
             gestureDetector = new GestureDetector(this);  
                 touchX = -1;
                 touchY = -1;
            
             SharedPreferences prefs = PreferenceManager
                     .getDefaultSharedPreferences(FishFallingService.this);
             // Registered before the values are read, so changes made after this point reach
             // onSharedPreferenceChanged.
             prefs.registerOnSharedPreferenceChangeListener(this);
             
             // Integer.parseInt throws NumberFormatException if the stored string is not an
             // integer.
             frameDelay = Integer.parseInt(prefs.getString("leaf_falling_speed2", "40"));
             backgroundKey = prefs.getString("back_ground2", "0");
             prefs.getBoolean("touchfish", true);
             touchBubbleEnabled = prefs.getBoolean("touchbubble2", true);
             // The assignment inside the call stores the raw string and its parsed value in one
             // step.
             fishDirection =Integer.parseInt(fishDirectionValue = prefs.getString("fish_direction1", "2"));
             bubbleSize = prefs.getString("bubble_size1","3");
             bubbleCount = Integer.parseInt(bubbleCountValue = prefs.getString("bubble_number1", "20"));
             bubbleSelection = prefs.getString("bubble_selection1", "0");
             fishSelection = prefs.getString("fish_selection1", "0");

             // Without this call onTouchEvent would get no events and sprites could never become
             // active.
             setTouchEventsEnabled(true);
            
         }

         @Override
         public void onDestroy() {
             // Drops any queued tick so drawFrame does not run after the engine is gone;
             // unregistering pairs with the registration in onCreate.
             frameHandler.removeMessages(0);

             SharedPreferences prefs = PreferenceManager
                     .getDefaultSharedPreferences(FishFallingService.this);
             prefs.unregisterOnSharedPreferenceChangeListener(this);

             super.onDestroy();
         }

         /**
          * Records the touch, then activates each inactive, drawn sprite whose bitmap center lies
          * within 80 px of it on both axes. Example: a sprite at x = 100 with width 40 has center
          * 120; a touch at 190 is 70 away and activates it, one at 201 is 81 away and does not.
          */
         @Override
         public boolean onDown(MotionEvent e) {
        	 
        	 touchX = e.getX();
             touchY = e.getY();

         // Checks the same first min(bubbleCount, size) entries that drawFrame draws, so hidden
         // stored sprites cannot be activated.
         for(int i=0,count=Math.min(bubbleCount,bubbles.size()); i<count; i++) {
               DriftingSprite temp =bubbles.get(i);
                      float ballX=temp.getX()+(float)temp.getBitmap().getWidth() / 2;
                      float ballY=temp.getY()+(float)temp.getBitmap().getHeight() / 2;
                      // The ballX != touchX test rejects a touch exactly on the center's x
                      // coordinate.
                      if(!temp.isActive() && Math.abs(ballX-touchX)<=80 && Math.abs(ballY-touchY)<=80 && ballX!=touchX && touchBubbleEnabled)
                       temp.setActive(true);
                	 }
         
         for(int i=0, count=Math.min(bubbleCount,fishes.size()); i<count; i++) {
           	 		DriftingSprite temp =fishes.get(i);
           	 		
                    float ballX=temp.getX()+(float)temp.getBitmap().getWidth() / 2;
                    float ballY=temp.getY()+(float)temp.getBitmap().getHeight() / 2;
                     if(!temp.isActive() && Math.abs(ballX-touchX)<=80 && Math.abs(ballY-touchY)<=80 && ballX!=touchX && touchBubbleEnabled)
                       	temp.setActive(true);
           	}
         
        	// Returning true marks the down event as consumed by the gesture detector.
        	return true;
         }

       
     	 /**
     	  * The remaining gesture callbacks do nothing; those that return false leave their events
     	  * unconsumed.
     	  */
     	 @Override
     	 public void onShowPress(MotionEvent e) {
     	 }

     	 @Override
     	 public boolean onSingleTapUp(MotionEvent e) {
     		 
     	  return false;
     	 }

     	 @Override
     	 public boolean onScroll(MotionEvent e1, MotionEvent e2,
     	   float distanceX, float distanceY) {
     	  return false;
     	 }

     	 @Override
     	 public void onLongPress(MotionEvent e) {
     	 }

     	 @Override
     	 public boolean onFling(MotionEvent e1, MotionEvent e2,
     	   float velocityX, float velocityY) {
     	  return false;
     	 }

   
      
         
         /**
          * Handles one key per call and returns after the first match; keys not listed are
          * ignored. Clearing a list lets new sprites pick up the new setting, since existing
          * sprites keep the values they were built with.
          */
         @Override
         public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {  
        	  
        	
             if (key.equals("leaf_falling_speed2")) {
                 frameDelay = Integer.parseInt(prefs.getString(key, "40"));
                   return;
             }        
             
             if (key.equals("bubble_selection1")) {
                 bubbleSelection = prefs.getString(key, "0");
                 // Removing a list from itself empties it, the same effect as clear.
                 bubbles.removeAll(bubbles);                
                   return;
             } 
             if (key.equals("fish_selection1")) {
                 fishSelection = prefs.getString(key, "0");
                 fishes.removeAll(fishes);                
                   return;
             }
            
             if (key.equals("back_ground2")) {
                 backgroundKey = prefs.getString(key, "0");
                 // Reloads at once even if the wallpaper is hidden; onVisibilityChanged reloads
                 // again when it becomes visible.
                 loadBackground(backgroundKey);                
                   return;
             } 	
             
             if (key.equals("fish_direction1")) {
            	 // A new direction empties both lists, so sprites of a type no longer spawned
            	 // disappear immediately.
            	 fishDirection =Integer.parseInt(fishDirectionValue = prefs.getString(key, "2"));
            	bubbles.clear();
            	fishes.clear();
            	   return;
             }
             if (key.equals("touchfish")) {
            	 prefs.getBoolean(key, true);
            	   return;
             }
             if (key.equals("touchbubble2")) {
            	 touchBubbleEnabled = prefs.getBoolean(key, true);
            	   return;
             }
             
             if (key.equals("bubble_number1")) {
            	// A new count empties both lists so they refill from zero under the new cap.
            	bubbleCount = Integer.parseInt(bubbleCountValue = prefs.getString(key, "20"));
            	 bubbles.clear();
            	 fishes.clear();
            	   return;
             } 
             if (key.equals("bubble_size1")) {
            	 bubbleSize = prefs.getString(key,"3");
            	 bubbles.clear();
            	 fishes.clear();
            	   return;
             }
         }

         @Override
         public void onSurfaceCreated(SurfaceHolder holder) {
             super.onSurfaceCreated(holder);                      
             
             // The canvas is locked only to read the surface size before any sprite is built; if
             // it cannot be locked the exception is caught here and no first tick is queued.
             try {
            	 Canvas c = holder.lockCanvas();
                  screenHeight =c.getHeight();
                  screenWidth =c.getWidth();
            
	                 loadBackground(backgroundKey);
          	     
	                 holder.unlockCanvasAndPost(c);
	               // Starts the loop at once rather than after frameDelay.
	               frameHandler.sendEmptyMessage(0);
             }catch(Exception e) {
            	 e.printStackTrace();
             }
         }

         @Override
         public void onSurfaceDestroyed(SurfaceHolder holder) {
             // Pending ticks are dropped before recycling; since ticks run on this same thread, no
             // queued frame can draw the recycled bitmaps.
             frameHandler.removeMessages(0);	             
 			
 			if(background != null) {				
 				background.recycle();
 				background = null;
 			}
 			
 			if(spareBitmap1 != null) {				
 				spareBitmap1.recycle();
 				spareBitmap1 = null;
 			}
 			
 			if(spareBitmap3 != null) {				
 				spareBitmap3.recycle();
 				spareBitmap3 = null;
 			}
 			
 			if(spareBitmap5 != null) {				
 				spareBitmap5.recycle();
 				spareBitmap5 = null;
 			}
 			
 			if(spareBitmap7 != null) {				
 				spareBitmap7.recycle();
 				spareBitmap7 = null;
 			}
 			
 			if(spareBitmap9 != null) {				
 				spareBitmap9.recycle();
 				spareBitmap9 = null;
 			}
 			
 			if(spareBitmap2 != null) {				
 				spareBitmap2.recycle();
 				spareBitmap2 = null;
 			}
 			
 			if(spareBitmap4 != null) {				
 				spareBitmap4.recycle();
 				spareBitmap4 = null;
 			}
 			
 			if(spareBitmap6 != null) {				
 				spareBitmap6.recycle();
 				spareBitmap6 = null;
 			}
 			
 			if(spareBitmap8 != null) {				
 				spareBitmap8.recycle();
 				spareBitmap8 = null;
 			}
 			
 			if(spareBitmap10 != null) {				
 				spareBitmap10.recycle();
 				spareBitmap10 = null;
 			}
 			
 	              
	               	 if(bubbleImage1 != null) {
	                		 bubbleImage1.recycle();
	                		 bubbleImage1 =null;}
	            	 if(bubbleImage2 != null) {
	                		 bubbleImage2.recycle();
	                		 bubbleImage2 =null;}
	            	 if(bubbleImage3 != null) {
	                		 bubbleImage3.recycle();
	                		 bubbleImage3 =null;}
	            	 if(bubbleImage4 != null) {
	                		 bubbleImage4.recycle();
	                		 bubbleImage4 =null;}
	            	 if(bubbleImage5 != null) {
	                		 bubbleImage5.recycle();
	                		 bubbleImage5 =null;}
	            	 if(fishImage1 != null) {
	            		 fishImage1.recycle();
	            		 fishImage1 =null;}
                	 if(fishImage2 != null) {
	                		 fishImage2.recycle();
	                		 fishImage2 =null;}
	            	 if(fishImage3 != null) {
	                	 fishImage3.recycle();
	                		 fishImage3 =null;}
	            	 if(fishImage4 != null) {
	                		 fishImage4.recycle();
	                		 fishImage4 =null;}
	            	 if(fishImage5 != null) {
	                		 fishImage5.recycle();
	                		 fishImage5 =null;}
	            	 
	            	
	        		
	                
             super.onSurfaceDestroyed(holder);
         }
         
		
         @Override
         public void onTouchEvent(MotionEvent event) {
             // Forwards each event to the GestureDetector, which turns a press into onDown.
             super.onTouchEvent(event);
             gestureDetector.onTouchEvent(event);
         }
         
         @Override
         public void onVisibilityChanged(boolean visible) {
             super.onVisibilityChanged(visible);

             this.visible = visible;
             if (visible) {
            	 // Reloads the background, since the surface may have been destroyed and its
            	 // bitmap recycled while hidden.
            	 loadBackground(backgroundKey);
                 // Replaces the tick onSurfaceCreated queued, so only one frame loop runs.
                 frameHandler.removeMessages(0);
                 frameHandler.sendEmptyMessage(0);
             } else {
                 // Stops the loop while hidden; drawFrame also checks visible as a second guard.
                 frameHandler.removeMessages(0);
             }

         }

		
     }    
     // Stack blur applied to a downscaled copy of the bitmap
     public Bitmap blurBitmap( Bitmap bitmap,float scale,int radius ){

    	 	// Reduces each side by scale with rounding, so 2160x3600 at 0.1 becomes 216x360 and
    	 	// the blur touches one hundredth of the pixels.
    	 	int width = Math.round( bitmap.getWidth() * scale );
      	 	int height = Math.round( bitmap.getHeight() * scale );
 
    	 bitmap = Bitmap.createScaledBitmap( bitmap, width, height, false );
    	
    	// A mutable copy is needed because setPixels writes back into it at the end.
    	blurredBitmap = bitmap.copy( bitmap.getConfig(), true );

    	// A radius below 1 returns null, after the copy has already been made.
    	if( radius < 1 ){
    	        return( null );
    	    }

     	    int w = blurredBitmap.getWidth();
     	    int h = blurredBitmap.getHeight();
                // Pixels are packed ARGB ints in row-major order, one int per pixel.
                int[]      pix = new int[w * h];
     	    Log.e( "pix", w + " " + h + " " + pix.length );
     	    blurredBitmap.getPixels( pix, 0, w, 0, 0, w, h );
    
     	    int wm = w - 1;
     	    int hm = h - 1;
     	    int wh = w * h;
     	    // Window width of the blur; radius 5 gives 11 pixels.
     	    int div = radius + radius + 1;
    
     	    int r[] = new int[wh];
     	    int g[] = new int[wh];
     	    int b[] = new int[wh];
     	    int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
     	    int vmin[] = new int[Math.max( w, h )];
    
     	    // divsum is (radius + 1) squared, the sum of the triangular weights; radius 5 gives
     	    // 1+2+3+4+5+6+5+4+3+2+1 = 36. dv then maps any weighted sum up to 255 * 36 straight to
     	    // its average, avoiding a division per pixel.
     	    int divsum = ( div + 1 ) >> 1;
     	    divsum *= divsum;
     	    int temp = 256 * divsum;
     	    int dv[] = new int[temp];
     	    for( i = 0; i < temp; i++ ){
     	        dv[i] = ( i / divsum );
     	    }
    
     	    yw = yi = 0;
    
     	    // Ring buffer of the div colors currently inside the window, indexed through
     	    // stackpointer.
     	    int[][] stack = new int[div][3];
     	    int stackpointer;
     	    int stackstart;
     	    int[] sir;
     	    int rbs;
     	    int r1 = radius + 1;
     	    int routsum, goutsum, boutsum;
     	    int rinsum, ginsum, binsum;
    
     	    // Horizontal pass: each row's window starts centered on its first pixel, with
     	    // positions left of the edge repeating pixel 0.
     	    for( y = 0; y < h; y++ ){
                     rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
     	        for( i = -radius; i <= radius; i++ ){
     	            // Clamping the index repeats the edge pixels, so a row shorter than the window
     	            // still reads valid pixels.
     	            p = pix[yi + Math.min( wm, Math.max( i, 0 ) )];
     	            sir = stack[i + radius];
     	            sir[0] = ( p & 0xff0000 ) >> 16;
     	            sir[1] = ( p & 0x00ff00 ) >> 8;
     	            sir[2] = ( p & 0x0000ff );        
     	            // Triangular weight: radius + 1 at the center, falling by one per step to 1 at
     	            // the window edges.
     	            rbs = r1 - Math.abs( i );
     	            rsum += sir[0] * rbs;
     	            gsum += sir[1] * rbs;
     	            bsum += sir[2] * rbs;
     	            // outsum holds the left half plus the center and insum the right half;
     	            // together they let the weighted sum move one pixel with a few additions
     	            // instead of recomputing every weight.
     	            if( i > 0 ){
     	                rinsum += sir[0];
     	                ginsum += sir[1];
     	                binsum += sir[2];
     	            } else{
     	                routsum += sir[0];
     	                goutsum += sir[1];
     	                boutsum += sir[2];
     	            }
     	        }
     	        stackpointer = radius;
    
     	        for( x = 0; x < w; x++ ){
    
     	            // Horizontal results go to the separate r, g and b arrays; alpha is left in
     	            // pix for the vertical pass.
     	            r[yi] = dv[rsum];
     	            g[yi] = dv[gsum];
     	            b[yi] = dv[bsum];
    
     	            // Moving right lowers the weight of every pixel in the left half by one, which
     	            // subtracting outsum does in one step.
     	            rsum -= routsum;
     	            gsum -= goutsum;
     	            bsum -= boutsum;
    
     	            stackstart = stackpointer - radius + div;
     	            sir = stack[stackstart % div];
    
     	            routsum -= sir[0];
     	            goutsum -= sir[1];
     	            boutsum -= sir[2];
    
     	            // Computed only while processing the first row and reused for all rows: the
     	            // column entering the window, clamped to the last column.
     	            if( y == 0 ){
     	                vmin[x] = Math.min( x + radius + 1, wm );
     	            }
     	            p = pix[yw + vmin[x]];
    
     	            sir[0] = ( p & 0xff0000 ) >> 16;
     	            sir[1] = ( p & 0x00ff00 ) >> 8;
     	            sir[2] = ( p & 0x0000ff );        
    
     	            rinsum += sir[0];
     	            ginsum += sir[1];
     	            binsum += sir[2];        
    
     	            rsum += rinsum;
     	            gsum += ginsum;
     	            bsum += binsum;
    
     	            // Advances the ring one slot; the pixel now at the center moves from the
     	            // incoming sum to the outgoing sum.
     	            stackpointer = ( stackpointer + 1 ) % div;
     	            sir = stack[( stackpointer ) % div];        
    
     	            routsum += sir[0];
     	            goutsum += sir[1];
     	            boutsum += sir[2];        
    
     	            rinsum -= sir[0];
     	            ginsum -= sir[1];
     	            binsum -= sir[2];        
    
     	            yi++;        
     	        }
     	        yw += w;
     	    }

     	    // Vertical pass: repeats the same sliding window down each column, reading the
     	    // horizontal results.
     	    for( x = 0; x < w; x++ ){
    
     	        rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
    
     	        yp = -radius * w;
     	        for( i = -radius; i <= radius; i++ ){
     	            // Negative offsets clamp to row 0, repeating the top row above the image.
     	            yi = Math.max( 0, yp ) + x;
    
     	            sir = stack[i + radius];
    
     	            sir[0] = r[yi];
     	            sir[1] = g[yi];
     	            sir[2] = b[yi];

     	            rbs = r1 - Math.abs( i );
    
     	            rsum += r[yi] * rbs;
     	            gsum += g[yi] * rbs;
     	            bsum += b[yi] * rbs;
    
     	            if( i > 0 ){
     	                rinsum += sir[0];
     	                ginsum += sir[1];
     	                binsum += sir[2];
     	            } else{
     	                routsum += sir[0];
     	                goutsum += sir[1];
     	                boutsum += sir[2];
     	            }
    
     	            // yp stops advancing once i reaches hm, so in an image shorter than the window
     	            // the lower reads repeat the last row.
     	            if( i < hm ){
     	                yp += w;
     	            }
     	        }

     	        yi = x;
     	        stackpointer = radius;
     	        for( y = 0; y < h; y++ ){        
     	            // Keeps each pixel's original alpha and replaces only its red, green and blue
     	            // with the blurred values.
     	            pix[yi] = ( 0xff000000 & pix[yi] ) | ( dv[rsum] << 16 ) | ( dv[gsum] << 8 ) | dv[bsum];
    
                         rsum -= routsum;
     	            gsum -= goutsum;
     	            bsum -= boutsum;

     	            stackstart = stackpointer - radius + div;
     	            sir = stack[stackstart % div];
    
     	            routsum -= sir[0];
     	            goutsum -= sir[1];
     	            boutsum -= sir[2];
    
     	            if( x == 0 ){
     	                // vmin is reused here as row offsets: the start of the row entering the
     	                // window, clamped to the last row.
     	                vmin[y] = Math.min( y + r1, hm ) * w;
     	            }
     	            p = x + vmin[y];
    
     	            sir[0] = r[p];
     	            sir[1] = g[p];
     	            sir[2] = b[p];
    
     	            rinsum += sir[0];
     	            ginsum += sir[1];
     	            binsum += sir[2];
    
     	            rsum += rinsum;
     	            gsum += ginsum;
     	            bsum += binsum;
    
     	            stackpointer = ( stackpointer + 1 ) % div;
     	            // stackpointer is already reduced modulo div on the line above, so it can
     	            // index the ring directly.
     	            sir = stack[stackpointer];
    
     	            routsum += sir[0];
     	            goutsum += sir[1];
     	            boutsum += sir[2];
    
     	            rinsum -= sir[0];
     	            ginsum -= sir[1];
     	            binsum -= sir[2];
    
     	            yi += w;
     	        }
     	    }

     	    Log.e( "pix", w + " " + h + " " + pix.length );
     	    // Writes the blurred pixels into the mutable copy made at the start.
     	    blurredBitmap.setPixels( pix, 0, w, 0, 0, w, h );
     	// width and height are the reduced size computed at the start, so the result stays at that
     	// size; drawBackground later stretches it to the canvas.
     	blurredBitmap = Bitmap.createScaledBitmap( blurredBitmap, width, height, true );
     	    return (blurredBitmap );
     	}
     
}
