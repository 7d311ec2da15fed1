/*
 * Renders a row of dot images into a bitmap sized by screen density, with one red dot at a chosen
 * index and gray dots elsewhere. getstarbarlength gives the bitmap width, DrawStars draws the
 * dots, and CreatImage decodes each dot from a drawable resource id.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.norvavel.ule.android.RLoader;

public class WGTUtility
{

	  public static final float STAR_WIDTH =10;
	  public static final float STAR_SPACE =5;
	  public static final float STAR_HIGHT = 10;
	
	  private static int getstarbarlength(float density,int startsnumb)
	  {
		  // Example: density 2 and 5 stars give 10*2*5 + 5*2*(5-1) = 100 + 40 = 140 pixels.
		  return (int)Math.ceil(STAR_WIDTH*density * startsnumb + 
			  STAR_SPACE*density * (startsnumb-1));
	  }
	  
	   public static Bitmap DrawStars(float density,int startsnumb, int xian, Context context)
	   {
		 int canvaswidth = getstarbarlength(density,startsnumb);
		
	   // Height is STAR_HIGHT scaled by density and rounded up, so density 1.5 gives 15 pixels.
	   // DENSITY_NONE stops the bitmap from being rescaled when it is drawn.
	   Bitmap bit = Bitmap.createBitmap(canvaswidth, (int)Math.ceil(STAR_HIGHT * density),Bitmap.Config.ARGB_8888); 
	   bit.setDensity(Bitmap.DENSITY_NONE);
	   Canvas c = new Canvas(bit);
	   
	   // A count of one dot or fewer returns null instead of a bitmap.
	   if (startsnumb > 1)
	   {
		   for (int i = 0; i < startsnumb; i++)
		     {
		       // Only index xian is red. A value outside 0 to startsnumb-1 leaves every dot gray.
		       if (i == (xian))
		       {
		          // Dots step 15*density pixels, which is STAR_WIDTH plus STAR_SPACE, so with
		          // density 2 the dot at index 3 starts at x = 90. The dot image is decoded again
		          // on every pass.
		          c.drawBitmap(CreatImage(context
	        		  , RLoader.drawable(context
								.getPackageName(),"com_norvavel_ule_android_lib_dot_red")), (i * 15*density), 0.0F, null);
		       }
		       else
		       {
		          c.drawBitmap(CreatImage(context
	        		  , RLoader.drawable(context
	    							.getPackageName(),"com_norvavel_ule_android_lib_dot_gray")), (i * 15*density), 0.0F, null);
		       }
		     }	   
		   c.save(Canvas.ALL_SAVE_FLAG);
	       c.restore();
	       return bit;
	   }
		else
		{
		  return null;
		 }
	}

	   public static final Bitmap CreatImage(Context context, int bitAdress)
	   {
		   return BitmapFactory.decodeResource(context.getResources(), bitAdress);
	   }
	   
	   
}
