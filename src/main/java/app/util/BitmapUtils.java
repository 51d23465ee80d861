/*
 * Static helpers for decoding, scaling, rotating and measuring bitmaps, and for converting dp to
 * pixels. decodeSampled first reads only the image bounds and lets calculateInSampleSize pick a
 * power-of-two reduction. It then decodes at that size and applies the EXIF orientation through
 * rotate. decodeThumbnail uses the same bounds-first pattern with a coarser 1/2/4/8 choice and
 * crops the result to a square. measureText writes into one shared static Rect, so concurrent
 * calls share that scratch object.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;

import java.io.IOException;

import app.text.TextBounds;

public class BitmapUtils {
	/**
	 * Scratch rectangle reused by measureText so no Rect is allocated per call; each call
	 * overwrites it.
	 */
	private static Rect tempBounds = new Rect();
	/**
	 * Compares sides without regard to orientation, short against short and long against long, so
	 * a portrait image meant for a landscape target isn't shrunk too far.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int rawHeight = options.outHeight;
	    final int rawWidth = options.outWidth;
	    
	    int outHeight=Math.min(rawHeight, rawWidth);
	    int outWidth=Math.max(rawHeight, rawWidth);

	    final int targetHeight=Math.min(reqHeight, reqWidth);
	    final int targetWidth=Math.max(reqHeight, reqWidth);

	    int inSampleSize = 1;

	    // Cross-multiplied aspect test: an image at least as square as the target is sized by its
	    // short side, otherwise by its long side. Example: 3000x4000 to 600x800 uses the short
	    // side; 1500>600 gives 2, 750>600 gives 4, 375 stops, so the decode is 750x1000, never
	    // below the target.
	    if(outHeight*targetWidth>=targetHeight*outWidth) {
	    	if(outHeight > targetHeight) {
	    		while ((outHeight / 2 / inSampleSize) > targetHeight) {
	    			inSampleSize *= 2;
	    		}	        
	    	}    	
	    } else {
	    	if(outWidth > targetWidth) {
	    		while ((outWidth / 2 / inSampleSize) > targetWidth) {
	    			inSampleSize *= 2;
	    		}	        
	    	}    	
	    }
	    return inSampleSize;
	}
	
	/**
	 * Scales by densityDpi/160 and rounds to whole pixels, e.g. 10 dp on a 480 dpi screen gives
	 * 30.
	 */
	public static float dpToPx(float dp, Context context){	
	    return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));       
	}
	
	public static Bitmap decodeThumbnail(String path, int pix) {
        Bitmap scaled = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);

            int w = o.outWidth;
            int h = o.outHeight;
            // Takes the smaller of the two ratios so the short side stays at least pix after
            // sampling, as the pix-by-pix crop needs. Example: 1200x800 with pix 100 gives ratio
            // 8, which picks 4 because the test is strictly greater, decoding to 300x200. A pix of
            // 0 throws ArithmeticException here.
            int widthRatio = w / pix;
            int ratio = h / pix;
            if (widthRatio < ratio) {
                ratio = widthRatio;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            if (ratio > 8) {
                o2.inSampleSize = 8;
            } else if (ratio > 4) {
                o2.inSampleSize = 4;
            } else if (ratio > 2) {
                o2.inSampleSize = 2;
            } else
                o2.inSampleSize = 1;

            Bitmap b = BitmapFactory.decodeFile(path, o2);
            if (b == null)
                return null;

            scaled = ThumbnailUtils.extractThumbnail(b, pix, pix);
            // The full-size decode is freed as soon as the square crop exists.
            b.recycle();
        } catch (OutOfMemoryError e) {
            // Running out of memory in either decode or the crop yields null instead of crashing.
            return null;
        }
        return scaled;
    }
	
	public static Bitmap decodeSampled(	String path, int reqWidth, int reqHeight) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    // Decodes at the chosen sample size; an unreadable file gives null, which rotate passes
	    // straight through.
	    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
	    int rotate=0;
	    try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as 1 (normal); mirrored and any other orientations leave rotate
			// at 0, so the bitmap is returned as decoded.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

			switch(orientation) {		
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (IOException e) {
			rotate=0;	
			e.printStackTrace();
		}	    
	    if(rotate!=0) {
	    	// The sampled bitmap is recycled, since only the rotated copy is returned.
	    	bitmap=rotate(bitmap, rotate, true);
	    }
	    return bitmap;
	}
    
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static TextBounds measureText(String text, Paint paint) {
        // Null or empty text measures as 0x0 without calling the paint.
        if ((text == null) || (text.equals(""))) {
                TextBounds bounds = new TextBounds();
                bounds.setWidth(0);
                bounds.setHeight(0);
                return bounds;

        }
        paint.getTextBounds(text, 0, text.length(), BitmapUtils.tempBounds);
        TextBounds bounds = new TextBounds();
        // Sizes come from the tight glyph bounds reported by getTextBounds, e.g. left -1 and right
        // 41 give a width of 42.
        bounds.setWidth(BitmapUtils.tempBounds.right - BitmapUtils.tempBounds.left);
        bounds.setHeight(BitmapUtils.tempBounds.bottom - BitmapUtils.tempBounds.top);
        return bounds;
    }
    
    public static Bitmap scaleRotate(Bitmap bmp, float angle, float scale, boolean recycle) {
    	if(bmp==null) {
    		return null;
    	}
		Matrix matrix = new Matrix();			
		// Scale is applied before rotation, both about the origin; createBitmap then sizes the
		// output to the bounds of the transformed image.
		matrix.postScale(scale, scale);
		if(angle!=0) {
			matrix.postRotate(angle);
		}		
		Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		if(recycle) {
			if(!bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		return result;
	}
    
    public static Bitmap rotate(Bitmap bmp, float angle, boolean recycle) {
    	if(bmp==null) {
    		return null;
    	}
		Matrix matrix = new Matrix();			
		matrix.postRotate(angle);
		Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		if(recycle) {
			if(!bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		return result;
	}
}
