/*
 * Stamps a photo file with text and optional images, then writes the result as a JPEG.
 * addTimestamp reads the EXIF date and orientation, decodes the photo into a mutable bitmap, and
 * collects text lines: the formatted date, coordinates, address parts, the file name and extra
 * text. It draws them, with an optional logo and QR code, in one of six positions on a canvas
 * rotated to the photo's orientation. The output goes to a document tree, to a name_ts copy, or
 * over the original through a temp file and rename, with the EXIF copied across. Results come back
 * as a StampText sequence code (0, 1, 2, 4, 5, 6 or 8). Calls share the static Paint, logo cache
 * and custom format list, and the settings-based overload locks AppSettings.class while it swaps
 * in one camera's settings.
 */
package app.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.garretra.cameraautotimestamp.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import settings.AppSettings;
import settings.AddressInfo;
import settings.GeoLocation;
import settings.DateFormatEntry;
import settings.StampSettings;

import datetime.DateParser;
import resources.ResourceStrings;
import app.text.TextBounds;
import app.util.AddressLookup;
import app.util.Prefs;
import app.util.BitmapUtils;
import app.util.MediaFileUtils;
import app.util.FormatUtils;
import app.util.StringUtils;
import android.support.v4.provider.DocumentFile;
import qrcode.MatrixToBitmap;
import com.google.zxing.common.BitMatrix;

public class PhotoStamper {

	/**
	 * One Paint serves every call. A border pass leaves it in STROKE style with the border colour
	 * and width, so each addTimestamp call first resets style, colour and stroke width before
	 * drawing anything.
	 */
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Captured from the fresh Paint when the class loads. addTimestamp sets it back and then at
	 * once replaces it with the caller's typeface.
	 */
	private static Typeface typeface = paint.getTypeface();
	/**
	 * Text-size ratios are applied to the mean of the bitmap's width and height. For a 4000x3000
	 * bitmap the mean is 3500, which gives about 106 px for this ratio, 152 px for the bottom
	 * ratio and 81 px for the side ratio.
	 */
	private static float topTextRatio = 2.0f/66.0f;
	private static float bottomTextRatio = 2.0f/46.0f;
	private static float sideTextRatio = 2.0f/86.0f;
	/**
	 * Decoded logo cached across calls together with the path it came from. It is decoded again
	 * only when it is null or the logo path setting has changed.
	 */
	private static Bitmap logoBitmap = null;
	private static String logoPath = "";
				
	/**
	 * The fourteen formatters are selected by formatDate IDs 0 to 13 in declaration order. They
	 * use the default locale, so MMM and MMMM month names follow the device language.
	 */
	private static SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat slashDateTime12hFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
	private static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat isoDateTime12hFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault());
	private static SimpleDateFormat slashDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());	
	private static SimpleDateFormat dotDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
	private static SimpleDateFormat dotMonthDateTimeFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm", Locale.getDefault());
	private static SimpleDateFormat dashMonthDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
	private static SimpleDateFormat dotDateTimeUnderscoreFormat = new SimpleDateFormat("dd.MM.yyyy_HH: mm: ss", Locale.getDefault());
	private static SimpleDateFormat dotMonthDateTimeUnderscoreFormat = new SimpleDateFormat("dd.MMM.yyyy_HH: mm: ss", Locale.getDefault());
	private static SimpleDateFormat longDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
	private static SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	private static SimpleDateFormat slashIsoDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	
	/**
	 * User-defined formats, filled from StampDatabase the first time an ID of 1000 or more is
	 * requested. Setting this to null makes the next such request read the database again.
	 */
	public static ArrayList<DateFormatEntry> customDateFormats = null;
    
	/**
	 * Returns a StampText instead of throwing. Every Exception and OutOfMemoryError inside the
	 * main try is turned into sequence 5 or 6, with the progress log attached. Success returns 4,
	 * or 8 when a requested address part was missing. The output path goes in the title.
	 */
	public static StampText addTimestamp(String srcPath, boolean allowNonWifi, boolean overwriteAllowed, Context context, Typeface customTypeface, boolean keepOriginal) {
		
		// Restores fill style, white colour and stroke width 1, which a previous call's border
		// pass may have changed on the shared Paint.
		paint.setStrokeWidth(1);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(Color.WHITE);
    	
    	paint.setTypeface(typeface);
    	paint.setDither(true);
    	paint.setAntiAlias(true);
    	
    	paint.setTypeface(customTypeface);
		
		StampText stampText = new StampText();
		
    	// The temp name sits beside the source. It is used only when overwriting the original in
    	// the plain file branch.
    	String dstPath = srcPath + ".tmp";
    	
    	// Collapses doubled slashes, so "/sdcard//DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg" before
    	// File and ExifInterface see it.
    	String filePath = srcPath.replace("//", "/");
    	
    	String dstFilePath = dstPath.replace("//", "/");
    	String log = "";
    	File file = new File(filePath);
    	// Sequence 0 means the source path was not found. Nothing is decoded or written.
    	if (!file.exists()) {
    		stampText.setSequence(0);
			stampText.setTopLine("File does not exist");
			return stampText;
		}
    	
    	try {
    		int rotation = 0;
    		ExifInterface ei = new ExifInterface(filePath);
    		// The -1000 default marks a missing tag. It reaches the switch's default case, so
    		// rotation stays 0.
    		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1000); 
    		// Prefers the capture time and falls back to the general DATETIME tag when the capture
    		// time is absent or blank.
    		String dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
    		if (dateTime == null || dateTime.trim().isEmpty()) {
    			dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
    		}
    		// A photo with neither date tag is not stamped at all and ends with sequence 1, even
    		// if the timestamp text itself is turned off.
    		if (dateTime != null && !dateTime.trim().isEmpty()) {
    			log = "dateTime: " + dateTime + "\n";
    			
    			// The EXIF string is parsed to a Date, then formatted with the format ID chosen in
    			// settings (see formatDate).
    			String dateTimeText = PhotoStamper.formatDate(PhotoStamper
    					.parseExifDate(dateTime),
    					AppSettings.getDateTimeFormat(),  context);
    			
    			if (AppSettings.isNoTimestamp()) {
    				dateTimeText = "";
    			}
    			
    			log += "dateTime: " + dateTimeText + "\n";
    			
    			String latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
    			ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
    			
    			// Only the four plain rotation values set the angle. Mirrored or transposed
    			// orientations, and the missing-tag value, leave it at 0.
    			switch (orientation) {
    			case ExifInterface.ORIENTATION_ROTATE_90:
    				rotation = 90;
    				break;
    			case ExifInterface.ORIENTATION_ROTATE_180:
    				rotation = 180;
    				break;
    			case ExifInterface.ORIENTATION_NORMAL:
    				rotation = 0;
    				break;
    			case ExifInterface.ORIENTATION_ROTATE_270:
    				rotation = 270;
    				break;
    			default:
    				break;
    			
    			}
    			
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inMutable = true;
    			int count = 0;
    			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
    			// the file may still be being written; retry a few times
    			while (bitmap == null && count < 3) {
    				try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
    				bitmap = BitmapFactory.decodeFile(filePath, options);
    				count++;
    			}
    			
    			log += "Bitmap decoded.\n";
    			
	    		if (bitmap != null) {
	    			
	    			String lineSeparator = System.getProperty("line.separator");
		    		if (lineSeparator == null) {
		    			lineSeparator = "\n";
		    		}
		    		int width;
		    		int height;
	    			// width and height describe the upright picture. A 4000x3000 bitmap with
	    			// rotation 90 gives width 3000 and height 4000, and the placement code uses
	    			// these values. Text size still uses the raw bitmap sides.
	    			if (rotation == 0 || rotation == 180) {
			    		width = bitmap.getWidth();
			    		height = bitmap.getHeight();
		    		} else {
		    			width = bitmap.getHeight();
		    			height = bitmap.getWidth();
		    		}
	    			Canvas c = new Canvas(bitmap);
	    			// Types 0 to 2 scale the text with the image, using the ratios above. Any
	    			// other type uses the fixed pixel size from settings.
	    			if(AppSettings.getTextSizeType() == 0) {
	    				paint.setTextSize(bottomTextRatio * (bitmap.getWidth() + bitmap.getHeight() ) / 2.0f);
	    			} else if (AppSettings.getTextSizeType() == 1) {
	    				paint.setTextSize(topTextRatio * (bitmap.getWidth() + bitmap.getHeight() ) / 2.0f);
	    			} else if (AppSettings.getTextSizeType() == 2) {
	    				paint.setTextSize(sideTextRatio * (bitmap.getWidth() + bitmap.getHeight() ) / 2.0f);
	    			} else {
	    				paint.setTextSize(AppSettings.getTextSize());
	    			}
	    			
	    			paint.setColor(AppSettings.getTextColor());
	    			
	    			boolean includeExtraText = AppSettings.isIncludeExtraText();
	    			String extraText = AppSettings.getExtraText();
	    			
	    			// Lines are gathered bottom-up. Bottom positions draw index 0 lowest, and top
	    			// positions draw the reversed list downward. In each of the six layouts the
	    			// date is therefore the lowest line and the extra text the highest.
	    			ArrayList<String> textLines =  new ArrayList<String>();	    			
	    			if (!dateTimeText.isEmpty()) {
	    				textLines.add(dateTimeText);
	    			}	    			
	    			
	    			// Set when any requested address part is missing. It turns a successful result
	    			// from sequence 4 into sequence 8 with the "City name unavailable." message.
	    			boolean cityNameUnavailable = false;
	    			GeoLocation location = null;
	    			if (AppSettings
	    					.isIncludeLocation()) {
	    				
	    				if (latitude != null) {
	    					
	    					log += "Getting location...\n";
	    					
	    					try {
	    						// Any exception thrown while reading the last known fix is not
	    						// caught here. It reaches the outer handler and ends with sequence
	    						// 5.
	    						location = new GeoLocation(ei);
	    					} catch (Exception e) {
	    						// fall back to the last known GPS fix
	    						LocationManager locationManager = (LocationManager) context
	    								.getSystemService(Context.LOCATION_SERVICE);
	    						if (locationManager != null) {
	    							Location cLocation = locationManager
	    									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    							if (cLocation != null) {
	    								location = new GeoLocation(
	    										(float) cLocation
	    												.getLatitude(),
	    										(float) cLocation
	    												.getLongitude());
	    							}
	    						}
	    					}
	    					
	    					String locationText = "";
	    					if (location != null) {
	    						// option 0: decimal coordinates
	    						if (AppSettings
	    								.hasLocationOption(0)) {
	    							// Builds "Longitude: x    Latitude: y", with longitude first,
	    							// labels from string resources and each value rounded to 5
	    							// decimals.
	    							locationText += ResourceStrings.getString(R.string.longitude)
	    									+ ": " + FormatUtils.formatDecimal(location.getLongitude(), 5);
	    							locationText += "    " + ResourceStrings.getString(R.string.latitude)
	    									+ ": " + FormatUtils.formatDecimal(location.getLatitude(), 5);
	    							textLines.add(locationText);
	    						}
	    						
	    						// option 1: degrees, minutes and seconds
	    						if (AppSettings
	    								.hasLocationOption(1)) {
	    							textLines.add(formatCoordinates(location));									
	    						}										
									
	    						AddressInfo addressInfo = null;
	    						// A geocoded address is fetched only when one of the address
	    						// options (2, 5, 6, 7, 8, 9 or 10) is selected. Options 0 and 1
	    						// need only the coordinates.
	    						if (AppSettings
	    								.hasLocationOption(5)
	    								|| AppSettings
	    								.hasLocationOption(9)
	    								|| AppSettings
	    								.hasLocationOption(6)
	    								|| AppSettings
	    								.hasLocationOption(7)
	    								|| AppSettings
	    								.hasLocationOption(2)
	    								|| AppSettings
	    								.hasLocationOption(8)
	    								|| AppSettings
	    								.hasLocationOption(10)) {
	    							
	    							// options 9 and 10 never reuse the cached address; the others reuse it within 100 m
	    							if (AppSettings
	    									.hasLocationOption(9)
	    									|| AppSettings
	    									.hasLocationOption(10)) {
	    								addressInfo = loadCachedAddress(context,
	    										location.getLatitude(), location.getLongitude(), 0.0);
	    							} else {
	    								// The cache holds a single entry, so this hit needs the
	    								// last saved point to lie strictly within 100 metres of
	    								// the photo.
	    								addressInfo = loadCachedAddress(context,
	    										location.getLatitude(), location.getLongitude(), 100.0);
	    							}
	    							// On a cache miss, at most one geocoder result is requested.
	    							// It is saved, replacing the single cached entry. With no
	    							// result addressInfo stays null, and every requested address
	    							// part then marks the city as unavailable.
	    							if (addressInfo == null) {
	    								AddressLookup addressLookup = new AddressLookup();
	    								List<Address> addresses = addressLookup
	    										.geocode(context,
	    												location.getLatitude(), location.getLongitude(), 1);
	    								if (addresses != null
	    										&& addresses.size() > 0) {
	    									Address address = addresses
	    											.get(0);
	    									addressInfo = new AddressInfo();
	    									addressInfo.setAdminArea(address.getAdminArea());
	    									addressInfo.setLocality(address.getLocality());
	    									addressInfo.setCountryName(address.getCountryName());
	    									addressInfo.setThoroughfare(address.getThoroughfare());
	    									addressInfo.setSubAdminArea(address.getSubAdminArea());
	    									addressInfo.setSubLocality(address.getSubLocality());
	    									addressInfo.setSubThoroughfare(address.getSubThoroughfare());

	    									saveLocationCache(context,
	    											addressInfo, location.getLatitude(), location.getLongitude());
	    								}
	    							}
	    						}
	    						// Address parts are joined with ", " in a fixed order, whatever
	    						// order they were chosen in: sub-thoroughfare, thoroughfare,
	    						// sub-locality, locality, sub-admin area, admin area, country.
	    						// With options 2 and 5 selected, this gives "locality, country".
	    						locationText = "";
	    						if (AppSettings
	    								.hasLocationOption(10)) {
	    							if (addressInfo != null && addressInfo.getSubThoroughfare() != null) {
	    								locationText = addressInfo.getSubThoroughfare();
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						if (AppSettings
	    								.hasLocationOption(9)) {
	    							if (addressInfo != null
	    									&& addressInfo.getThoroughfare() != null) {
	    								if (locationText.isEmpty()) {
	    									locationText = addressInfo
	    											.getThoroughfare();
	    								} else {
	    									locationText += ", "
	    											+ addressInfo
	    											.getThoroughfare();
	    								}
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						if (AppSettings
	    								.hasLocationOption(7)) {
	    							if (addressInfo != null
	    									&& addressInfo.getSubLocality() != null) {
	    								if (locationText.isEmpty()) {
	    									locationText = addressInfo
	    											.getSubLocality();
	    								} else {
	    									locationText += ", "
	    											+ addressInfo
	    											.getSubLocality();
	    								}
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						if (AppSettings
	    								.hasLocationOption(2)) {
	    							if (addressInfo != null
	    									&& addressInfo.getLocality() != null) {
	    								if (locationText.isEmpty()) {
	    									locationText = addressInfo
	    											.getLocality();
	    								} else {
	    									locationText += ", "
	    											+ addressInfo
	    											.getLocality();
	    								}
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						if (AppSettings
	    								.hasLocationOption(8)) {
	    							if (addressInfo != null
	    									&& addressInfo.getSubAdminArea() != null) {
	    								if (locationText.isEmpty()) {
	    									locationText = addressInfo
	    											.getSubAdminArea();
	    								} else {
	    									locationText += ", "
	    											+ addressInfo
	    											.getSubAdminArea();
	    								}
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						if (AppSettings
	    								.hasLocationOption(6)) {
	    							if (addressInfo != null
	    									&& addressInfo.getAdminArea() != null) {
	    								if (locationText.isEmpty()) {
	    									locationText = addressInfo
	    											.getAdminArea();
	    								} else {
	    									locationText	+= ", "
	    											+ addressInfo
	    											.getAdminArea();
	    								}
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						if (AppSettings
	    								.hasLocationOption(5)) {
	    							if (addressInfo != null
	    									&& addressInfo.getCountryName() != null) {
	    								if (locationText.isEmpty()) {
	    									locationText = addressInfo
	    											.getCountryName();
	    								} else {
	    									locationText += ", "
	    											+ addressInfo
	    											.getCountryName();
	    								}
	    							} else {
	    								cityNameUnavailable = true;
	    							}
	    						}
	    						
	    						// When every requested part is missing, nothing is added, so no
	    						// empty line takes up space in the stamp.
	    						if (!locationText.isEmpty()) {
	    							textLines.add(locationText);
	    						}
	    						log += "Got location.\n";
	    					}
	    				}
	    			}
	    			if (AppSettings
	    					.isAddFileName()) {
	    				// copyWithDate keeps the photo's file name, so a stamp made from a cache
	    				// copy still shows the original name.
	    				textLines.add(file.getName());
	    			}
	    			if (includeExtraText) {
	    				log += "Getting extra text...\n";
	    				// The extra text is split on the platform line separator, and each piece
	    				// becomes its own line in the order written.
	    				String[] extraLines = StringUtils.splitString(extraText,lineSeparator, true);
	    				if (extraLines != null) {
	    					for (int i = 0; i < extraLines.length; i++) {
	    						textLines.add(extraLines[i]);
	    					}
	    				}
	    				log += "Got extra text.\n";
	    			}
	    			
	    			// With spacing 0, each step between baselines is exactly deltaY. An ascent of
	    			// -80 and a descent of 20 give 100 px per line.
	    			float lineSpacing = 0.0f;
	    			float deltaY = -paint.ascent() + paint.descent();
	    			// The automatic margin equals the font's ascent, so the gap from the edge
	    			// grows with the text size.
	    			float textMargin = -paint.ascent();
	    			if (!AppSettings
	    					.isAutoTextMargin()) {
	    				textMargin = AppSettings.getTextMargin();
	    			}
	    			float logoHeight = 0.0f;
	    			
	    			// Turning the canvas backwards by the EXIF angle around the bitmap centre lets
	    			// the code draw in upright coordinates. The stamp then reads correctly once a
	    			// viewer applies the orientation.
	    			if (rotation > 0) { 
						c.rotate(-rotation, bitmap.getWidth()/2, bitmap.getHeight() / 2);
					}
	    			
	    			// after rotating a portrait canvas, shift the origin onto the visible area
	    			float xOffset = 0.0f;
	    			float yOffset = 0.0f;
	    			// For a 4000x3000 bitmap rotated about (2000,1500), the upright 3000x4000
	    			// frame spans x 500 to 3500 and y -500 to 3500. The offsets therefore come out
	    			// as 500 and -500. The subtraction and halving happen in int arithmetic before
	    			// the float assignment.
	    			if (rotation == 90 || rotation == 270) {
	    				xOffset = (bitmap.getWidth()-bitmap.getHeight())/2;
	    				yOffset = -(bitmap.getWidth()-bitmap.getHeight())/2;
	    			}
	    			
	    			if (AppSettings.isAddLogo()) {
	    				// A failed decode leaves logoBitmap null, so logoHeight stays 0, the logo
	    				// is skipped, and decoding is tried again on the next call.
	    				if (logoBitmap == null || !logoPath.equals(AppSettings.getLogoFilePath())) {
	    					logoPath = AppSettings.getLogoFilePath();
	    					logoBitmap = BitmapFactory
	    							.decodeFile(logoPath);
	    				}
	    				if (logoBitmap != null) {
	    					logoHeight = logoBitmap
	    							.getHeight();
	    				}
	    			}
	    			int qr_width = 0;
	    			Bitmap qrBitmap = null;
	    			// A QR code is made only when location is included and a location was found.
	    			// Without a location no QR is drawn, even with the setting on.
	    			if (AppSettings.isAddQRCode()) {
	    				
	    				if (AppSettings
	    						.isIncludeLocation() && location != null) {
	    					String url = "http://maps.google.com/maps?q=" + location.getLatitude()
	    							+ "," + location.getLongitude();
	    					// The QR side is about 6.67% of the mean bitmap side. A 4000x3000
	    					// photo gives (7000 x 0.0667) / 2, about 233 px. The matrix is square,
	    					// so its height also serves as its width.
	    					qrBitmap = createQrCode(url, (int) ((bitmap.getWidth() + bitmap.getHeight()) * 0.06666666666666667 / 2.0));
	    					qr_width = qrBitmap.getHeight();
	    				} 
	    			}
	    			
	    			// Vertical room kept for the taller of the logo and the QR code. It is 0 when
	    			// neither is drawn, so the text then sits right at the margin.
	    			float maxHeight = Math.max(logoHeight, qr_width);
	    			
	    			if (AppSettings.getStampPosition() == 0) {
	    				// bottom left
	    				float x = xOffset + textMargin;
	    				// The first baseline is raised by the descent, so descenders end exactly
	    				// textMargin above the bottom edge of the upright frame.
	    				float y = height - textMargin;
	    				float lineY = y - paint.descent() + yOffset;
	    				for (int i = 0; i < textLines.size(); i++) {
	    					c.drawText(textLines.get(i), x, lineY, paint);
	    					lineY -= deltaY + deltaY * lineSpacing;
	    				}
	    				
	    				// The outline pass runs after the filled text and over it, using the same
	    				// baselines. The Paint is left in stroke mode for the rest of this call's
	    				// drawing.
	    				if (AppSettings.isUsetextBorder()) {
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(AppSettings
	    							.getTextBorderWidth());
	    					paint.setStrokeJoin(Paint.Join.ROUND);
	    					paint.setStrokeCap(Paint.Cap.ROUND);
	    					paint.setColor(AppSettings.getTextBorderColor());
	    					lineY = y - paint.descent() + yOffset;
	    					for (int i = 0; i < textLines.size(); i++) {
	    						c.drawText(textLines.get(i), x, lineY, paint);
	    						lineY -= deltaY + deltaY * lineSpacing;
	    					}
	    				}
	    				
	    				// After the loops, lineY sits one line step above the topmost text
	    				// baseline. The logo's top is placed maxHeight above that, and the QR code
	    				// follows to its right, separated by textMargin.
	    				if (AppSettings.isAddLogo() && logoBitmap != null) {
	    					float logoY = lineY - maxHeight;
	    					c.drawBitmap(logoBitmap, x, logoY, paint);
	    					if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    						c.drawBitmap(qrBitmap, x
	    								+ logoBitmap.getWidth()
	    								+ textMargin, logoY, paint);
	    					}
	    				} else if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    					c.drawBitmap(qrBitmap, x, lineY - maxHeight, paint);
	    				}
	    			} else if (AppSettings.getStampPosition() == 1) {
	    				// bottom right
	    				float y = height - textMargin;
	    				float lineY = y - paint.descent() + yOffset;
	    				for (int i = 0; i < textLines.size(); i++) {
	    					String str = textLines.get(i);
	    					// Right alignment subtracts the measured text width from the right
	    					// margin. With width 3000, margin 100 and text 800 px wide, x is 2100
	    					// plus xOffset.
	    					c.drawText(str, width - textMargin - BitmapUtils.measureText(str, paint).getWidth() + xOffset, lineY, paint);
	    					lineY -= deltaY + deltaY * lineSpacing;
	    				}
	    				
	    				if (AppSettings.isUsetextBorder()) {
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(AppSettings
	    							.getTextBorderWidth());
	    					paint.setStrokeJoin(Paint.Join.ROUND);
	    					paint.setStrokeCap(Paint.Cap.ROUND);
	    					paint.setColor(AppSettings.getTextBorderColor());
	    					lineY = y - paint.descent() + yOffset;
	    					for (int i = 0; i < textLines.size(); i++) {
	    						String str = textLines.get(i);
	    						c.drawText(str, width - textMargin - BitmapUtils.measureText(str, paint).getWidth() + xOffset, lineY, paint);
	    						lineY -= deltaY + deltaY * lineSpacing;
	    					}
	    				}
	    				
	    				if (AppSettings.isAddLogo() && logoBitmap != null) {
	    					float logoY = lineY - maxHeight;
	    					// The logo hugs the right margin, and the QR code is placed to its
	    					// left with a textMargin gap, mirroring the bottom-left layout.
	    					float x = width - textMargin - logoBitmap.getWidth() + xOffset;
	    					c.drawBitmap(logoBitmap, x, logoY, paint);
	    					if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    						c.drawBitmap(qrBitmap, x
	    								- qrBitmap.getWidth()
	    								- textMargin, logoY, paint);
	    					}
	    				} else if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    					c.drawBitmap(qrBitmap, width - textMargin - qrBitmap.getWidth() + xOffset, lineY - maxHeight, paint);
	    				}
	    			} else if (AppSettings.getStampPosition() == 3) {
	    				// top right
	    				ArrayList<String> reverseList = reversedList(textLines);
	    				// In top layouts the logo and QR code are drawn first at the top margin,
	    				// and the text block starts below maxHeight.
	    				if (AppSettings.isAddLogo() && logoBitmap != null) {
	    					float y = textMargin + yOffset;
	    					float x = width - textMargin - logoBitmap.getWidth() + xOffset;
	    					c.drawBitmap(logoBitmap, x, y, paint);
	    					if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    						c.drawBitmap(qrBitmap, x
	    								- qrBitmap.getWidth()
	    								- textMargin, y, paint);
	    					}
	    				} else if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    					c.drawBitmap(qrBitmap, width - textMargin - qrBitmap.getWidth() + xOffset,
	    							textMargin + yOffset, paint);
	    				}
	    				
	    				for (int i = 0; i < reverseList.size(); i++) {
	    					String str = reverseList.get(i);
	    					// Baseline of row i is deltaY + margin + i steps - descent + yOffset +
	    					// maxHeight. With deltaY 100, margin 80, descent 20 and maxHeight 233,
	    					// rows fall at 393, 493 and so on.
	    					c.drawText(str, width - textMargin - BitmapUtils.measureText(str, paint).getWidth() + xOffset,
	    							deltaY + textMargin + (deltaY + deltaY * lineSpacing) * i
	    							- paint.descent() + yOffset + maxHeight, paint);
	    				}
	    				
	    				if (AppSettings
	    						.isUsetextBorder()) {
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(AppSettings
	    							.getTextBorderWidth());
	    					paint.setStrokeJoin(Paint.Join.ROUND);
	    					paint.setStrokeCap(Paint.Cap.ROUND);
	    					paint.setColor(AppSettings.getTextBorderColor());
	    					for (int i = 0; i < reverseList.size(); i++) {
	    						String str = reverseList.get(i);
	    						c.drawText(str, width - textMargin - BitmapUtils.measureText(str, paint).getWidth() + xOffset,
	    								deltaY + textMargin + (deltaY + deltaY * lineSpacing) * i
	    								- paint.descent() + yOffset + maxHeight, paint);
	    					}
	    				} 
	    			} else if (AppSettings.getStampPosition() == 2) {
	    				// top left
	    				float x = xOffset + textMargin;
	    				ArrayList<String> reverseList = reversedList(textLines);
	    				// The logo takes the left margin and the QR code follows to its right,
	    				// separated by textMargin, both with their tops at the margin.
	    				if (AppSettings.isAddLogo() && logoBitmap != null) {
	    					float y = textMargin + yOffset;
	    					c.drawBitmap(logoBitmap, x, y, paint);
	    					if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    						c.drawBitmap(qrBitmap, logoBitmap.getWidth()
	    								+ x
	    								+ textMargin, y, paint);
	    					}
	    				} else if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    					c.drawBitmap(qrBitmap, x, textMargin + yOffset, paint);
	    				}
	    				
	    				for (int i = 0; i < reverseList.size(); i++) {
	    					c.drawText(reverseList.get(i), x,
	    							deltaY + textMargin + (deltaY + deltaY * lineSpacing) * i
	    							- paint.descent() + yOffset + maxHeight, paint);
	    				}
	    				
	    				if (AppSettings
	    						.isUsetextBorder()) {
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(AppSettings
	    							.getTextBorderWidth());
	    					paint.setStrokeJoin(Paint.Join.ROUND);
	    					paint.setStrokeCap(Paint.Cap.ROUND);
	    					paint.setColor(AppSettings.getTextBorderColor());
	    					for (int i = 0; i < reverseList.size(); i++) {
	    						c.drawText(reverseList.get(i), x,
	    								deltaY + textMargin + (deltaY + deltaY * lineSpacing) * i
	    								- paint.descent() + yOffset + maxHeight, paint);
	    					}
	    				}
	    			} else if (AppSettings.getStampPosition() == 4) {
	    				// bottom center
	    				float y = height - textMargin;
	    				float lineY = y - paint.descent() + yOffset;
	    				for (int i = 0; i < textLines.size(); i++) {
	    					String str = textLines.get(i);
	    					TextBounds bounds = BitmapUtils.measureText(str, paint);
	    					c.drawText(str, width / 2 - bounds.getWidth() / 2 + xOffset, lineY, paint);
	    					lineY -= deltaY + deltaY * lineSpacing;
	    				}
	    				
	    				if (AppSettings.isUsetextBorder()) {
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(AppSettings
	    							.getTextBorderWidth());
	    					paint.setStrokeJoin(Paint.Join.ROUND);
	    					paint.setStrokeCap(Paint.Cap.ROUND);
	    					paint.setColor(AppSettings.getTextBorderColor());
	    					lineY = y - paint.descent() + yOffset;
	    					for (int i = 0; i < textLines.size(); i++) {
	    						String str = textLines.get(i);
	    						TextBounds bounds = BitmapUtils.measureText(str, paint);
	    						c.drawText(str, width / 2 - bounds.getWidth() / 2 + xOffset, lineY, paint);
	    						lineY -= deltaY + deltaY * lineSpacing;
	    					}
	    				}
	    				
	    				// The logo is centred above the text block, and the QR code sits to its
	    				// right, so the logo-and-QR pair as a whole is not centred.
	    				if (AppSettings.isAddLogo() && logoBitmap != null) {
	    					float x = width / 2 - logoBitmap.getWidth() / 2 + xOffset;
	    					float logoY = lineY - maxHeight;
	    					c.drawBitmap(logoBitmap, x, logoY, paint);
	    					if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    						c.drawBitmap(qrBitmap, x
	    								+ logoBitmap.getWidth()
	    								+ textMargin, logoY, paint);
	    					}
	    				} else if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    					c.drawBitmap(qrBitmap, width / 2 - qrBitmap.getWidth() / 2 + xOffset,
	    							lineY - qrBitmap.getHeight(), paint);
	    				}
	    			} else if (AppSettings.getStampPosition() == 5) {
	    				// top center
	    				ArrayList<String> reverseList = reversedList(textLines);
	    				// The logo is centred at the top margin, with the QR code to its right,
	    				// and the centred text rows start below maxHeight.
	    				if (AppSettings.isAddLogo() && logoBitmap != null) {
	    					float x = width / 2 - logoBitmap.getWidth() / 2 + xOffset;
	    					float y = textMargin + yOffset;
	    					c.drawBitmap(logoBitmap, x, y, paint);
	    					if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    						c.drawBitmap(qrBitmap, x
	    								+ logoBitmap.getWidth()
	    								+ textMargin, y, paint);
	    					}
	    				} else if (AppSettings.isAddQRCode() && qrBitmap != null) {
	    					c.drawBitmap(qrBitmap, width / 2 - qrBitmap.getWidth() / 2 + xOffset,
	    							textMargin + yOffset, paint);
	    				}
	    				
	    				for (int i = 0; i < reverseList.size(); i++) {
	    					String str = reverseList.get(i);
	    					TextBounds bounds = BitmapUtils.measureText(str, paint);
	    					c.drawText(str, width / 2 - bounds.getWidth() / 2 + xOffset,
	    							deltaY + textMargin + (deltaY + deltaY * lineSpacing) * i
	    							- paint.descent() + yOffset + maxHeight, paint);
	    				}
	    				
	    				if (AppSettings
	    						.isUsetextBorder()) {
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(AppSettings
	    							.getTextBorderWidth());
	    					paint.setStrokeJoin(Paint.Join.ROUND);
	    					paint.setStrokeCap(Paint.Cap.ROUND);
	    					paint.setColor(AppSettings.getTextBorderColor());
	    					for (int i = 0; i < reverseList.size(); i++) {
	    						String str = reverseList.get(i);
	    						TextBounds bounds = BitmapUtils.measureText(str, paint);
	    						c.drawText(str, width / 2 - bounds.getWidth() / 2 + xOffset,
	    								deltaY + textMargin + (deltaY + deltaY * lineSpacing) * i
	    								- paint.descent() + yOffset + maxHeight, paint);
	    					}
	    				} 
	    			}
	    			
	    			File srcFile = new File(filePath);
    				FileOutputStream dstFileStream;

	    			// Document-tree output: the JPEG is first written to a uniquely named file in
	    			// app storage, given the source EXIF, and then copied into the chosen
	    			// document. The temporary file is deleted on each failure handled here and
	    			// after the copy.
	    			if (AppSettings.isUseDirectoryUri()) {
	    				DocumentFile dstDirectory = AppSettings.getDocumentFileForDirectory(context);
	    				File jpgDstFile = new File(context.getFilesDir(),UUID.randomUUID().toString() + ".jpg");
	    				dstFileStream = new FileOutputStream(jpgDstFile);
	    				try {
	    					// The quality value from settings is passed straight to
	    					// Bitmap.compress, which takes 0 to 100.
	    					bitmap.compress(Bitmap.CompressFormat.JPEG, AppSettings.getPhotoQuality(), dstFileStream);
	    					log += "Jpeg file created.\n";

	    					dstFileStream.flush();
	    				} catch (Exception e) {
	    					dstFileStream.close();
	    					jpgDstFile.delete();
	    					throw e;
	    				}
	    				dstFileStream.close();

	    				// Recycling frees the pixels once the JPEG exists, so the bitmap must not
	    				// be drawn or read after this point in any branch.
	    				if (!bitmap.isRecycled()) {
	    					bitmap.recycle();
	    				}
	    				log += "Bitmap recycled.\n";
	    				
	    				try {
	    					ExifCopier.copyExif(srcFile, jpgDstFile, true);
	    				} catch (Exception e) {
	    					jpgDstFile.delete();
	    					throw e;
	    				}
	    				log += "Exif copied.\n";
	    				
	    				DocumentFile dstFile;
	    				// Without keepOriginal, the document with the source's name is
	    				// overwritten, and a missing document ends with sequence 5. With
	    				// keepOriginal, a new name_ts document is created.
	    				if (!keepOriginal) {
	    					dstFile = dstDirectory.findFile(srcFile.getName());
	    				} else {
	    					dstFile = dstDirectory.createFile("image/jpg", withTimestampSuffix(srcFile.getName()));
	    				}
	    				if (dstFile == null) {
	    					jpgDstFile.delete();
	    					stampText.setSequence(5);
    						stampText.setTopLine("Failed to find file.");
    						return stampText; 
	    				} 
	    				try {
	    					MediaFileUtils.copyToDocument(jpgDstFile, dstFile,
	    							context.getContentResolver());
	    				} catch (Exception e) {
	    					jpgDstFile.delete();
	    					stampText.setSequence(5);
	    					stampText.setTopLine("Failed to copy file.");
	    					return stampText;
	    				}
	    				jpgDstFile.delete();
	    				if (cityNameUnavailable) {
	    					stampText.setSequence(8);
	    					stampText.setTopLine("City name unavailable.");
	    				} else {
	    					stampText.setSequence(4);
	    				}
	        			if (keepOriginal) {
	        				// The title reports the path timestampedPath builds from the directory
	        				// setting, not the location of the document that was written.
	        				stampText.setTitle(timestampedPath(filePath));
	        			} else {
	        				stampText.setTitle(filePath);
	        			}
	    				
	    				return stampText;
	    			} else {
	    				// The copy goes to name_ts in the directory from settings, and the source
	    				// file is left untouched. The finally block closes the stream even when
	    				// compression throws.
	    				if (keepOriginal) {
	    					File dstActualFile = new File(timestampedPath(filePath));
	    					dstFileStream = new FileOutputStream(dstActualFile);
	    					try {
	    						bitmap.compress(Bitmap.CompressFormat.JPEG, AppSettings.getPhotoQuality(), dstFileStream);
	    						log += "Jpeg file created.\n";
	    					
	    						dstFileStream.flush();
	    					} finally {
	    						dstFileStream.close();
	    					}
	    					
	    					if (!bitmap.isRecycled()) {
	    						bitmap.recycle();
	    					}
	    					log += "Bitmap recycled.\n";
	    					
	    					// A failure to copy the EXIF here reaches the outer handler (sequence
	    					// 5), and the JPEG already written is kept.
	    					ExifCopier.copyExif(srcFile, dstActualFile, true);
	    					if (!cityNameUnavailable) {
	    						stampText.setSequence(4);
	    					} else {
	    						stampText.setSequence(8);
	    						stampText.setTopLine("City name unavailable.");
	    					}
	    					
	    					stampText.setTitle(dstActualFile.getAbsolutePath());
	    					return stampText;
    					} else {
    						// Overwrite path: the stamped JPEG and the copied EXIF go to the .tmp
    						// file first. Only a successful rename replaces the source.
    						File dstFile = new File(
    								dstFilePath);

    						dstFileStream = new FileOutputStream(dstFile);
	    					try {
	    						bitmap.compress(Bitmap.CompressFormat.JPEG, AppSettings.getPhotoQuality(),
	    								dstFileStream);
    							log += "Jpeg file created.\n";
	    					
	    						dstFileStream.flush();
	    					} catch (Exception e) {
	    						dstFileStream.close();
	    						dstFile.delete();
	    						throw e;
	    					}
	    					dstFileStream.close();
	    					
	    					if (!bitmap.isRecycled()) {
	    						bitmap.recycle();
	    					}
	    					log += "Bitmap recycled.\n";
	    					
	    					ExifCopier.copyExif(srcFile, dstFile, true);
	    					log += "Exif copied.\n";
	    					
	    					if (dstFile.renameTo(srcFile)) {
	    						if (!cityNameUnavailable) {
	    							stampText.setSequence(4);
	    						} else {
	    							stampText.setSequence(8);
	    							stampText.setTopLine("City name unavailable.");
	    						}
	    						
	    						stampText.setTitle(filePath);
	    						return stampText;
	    					}
	    					// If the rename fails, the temp file is removed, and the original is
	    					// left as it was, reporting sequence 5.
	    					dstFile.delete();
	    					stampText.setSequence(5);
	    					stampText.setTopLine("Failed to rename file.");
	    					return stampText;
    					}
	    			}
	    			
	    		} else {
	    			// Sequence 2 means the decode still returned null after every retry.
	    			stampText.setSequence(2);
			    	stampText.setTopLine("Fail to decode file");
			    	return stampText;
	    		}
	    		
    		} else {
    			stampText.setSequence(1);
		    	stampText.setTopLine("Date time not available");
		    	return stampText;
    		}
    	} catch (OutOfMemoryError e) {
    		stampText.setSequence(6);
	    	stampText.setTopLine(e.getMessage()!=null?e.getMessage():""+e);
	    	stampText.setMiddleLine(StringUtils.getStackTraceString(e));
	    	stampText.setBottomLine(log);
	    	return stampText;
    	} catch (Exception e) {
    		stampText.setSequence(5);
    		stampText.setTopLine(e.getMessage()!=null?e.getMessage():""+e);
	    	stampText.setMiddleLine(StringUtils.getStackTraceString(e));
	    	stampText.setBottomLine(log);
	    	return stampText;
    	}
	}
	
	/**
	 * Stores one address: AddressInfo is Java-serialized, Base64-encoded and saved with its
	 * coordinates in three preferences, replacing any earlier entry. Any failure, including a type
	 * that cannot be serialized, is printed and ignored, so the cache simply stays as it was.
	 */
	private static void saveLocationCache(Context context, AddressInfo aInfo, double lat, double lon) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(aInfo);
            oos.flush();
            // The DEFAULT flag may add line breaks. loadCachedAddress decodes with the same flag,
            // so the stored text round-trips.
            String sLocationData = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            // Coordinates are saved as the double's string form, which Double.parseDouble reads
            // back exactly in loadCachedAddress.
            Prefs.setPref(context, "Latitude", "" + lat);
            Prefs.setPref(context, "Longitude", "" + lon);
            Prefs.setPref(context, "LocationData", sLocationData);
            oos.close();
            baos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	
	/**
	 * Encodes the text as a square QR matrix of qrCodeSize pixels per side and converts it to a
	 * Bitmap. It returns null when encoding throws WriterException.
	 */
	private static Bitmap createQrCode(String qrCodeData, int qrCodeSize) {
		MultiFormatWriter writer = new MultiFormatWriter();
		try {
			BitMatrix bitMatrix = writer.encode(qrCodeData, BarcodeFormat.QR_CODE,
					qrCodeSize, qrCodeSize);
			return new MatrixToBitmap().toBitmap(bitMatrix);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * IDs below 1000 pick the built-in formatters 0 to 13, and other values in that range return
	 * an empty string. IDs of 1000 or more are looked up by ID among the stored custom formats. An
	 * ID not found there also returns an empty string.
	 */
	public static String formatDate(Date dt, int dateFormatID, Context context) {
		if (dateFormatID < 1000) {
			switch (dateFormatID) {
			case 0:
				return slashDateTimeFormat.format(dt);
			case 1:
				return slashDateTime12hFormat.format(dt);
			case 2:
				return isoDateTimeFormat.format(dt);
			case 3:
				return isoDateTime12hFormat.format(dt);
			case 4:
				return slashDateFormat.format(dt);
			case 5:
				return isoDateFormat.format(dt);
			case 6:
				return dotDateTimeFormat.format(dt);
			case 7:
				return dotMonthDateTimeFormat.format(dt);
			case 8:
				return dashMonthDateFormat.format(dt);
			case 9:
				return dotDateTimeUnderscoreFormat.format(dt);
			case 10:
				return dotMonthDateTimeUnderscoreFormat.format(dt);
			case 11:
				return longDateFormat.format(dt);
			case 12:
				return dotDateFormat.format(dt);
			case 13:
				return slashIsoDateTimeFormat.format(dt);
			default:
				return "";
			}
		} else {
			// user-defined formats are loaded once from the database
			if (customDateFormats == null) {
				// Loaded once and kept, so formats added to the database later are not seen until
				// customDateFormats is set back to null.
				StampDatabase db = new StampDatabase(context);
				customDateFormats = db.getAllDateFormats();
			}
			for (int i = 0; i < customDateFormats.size(); i++) {
				if (customDateFormats.get(i).getId() == dateFormatID) {
					// A fresh formatter is built from the stored pattern on each call. An invalid
					// pattern throws IllegalArgumentException, which addTimestamp turns into
					// sequence 5.
					SimpleDateFormat dtFormat = new SimpleDateFormat(customDateFormats.get(i).getDateFormat(), Locale.getDefault());
					return dtFormat.format(dt);
				}
			}
		}
		return "";
	}

	/**
	 * Produces degrees°minutes'seconds" followed by the direction, for latitude and then
	 * longitude, separated by two spaces. Seconds come from milliseconds divided by 1000, so 12345
	 * is shown as 12.345.
	 */
	private static String formatCoordinates(GeoLocation gLocation) {
		GpsCoordinate latituteCoord = GpsCoordinate.fromLatitude(gLocation.getLatitude());
		GpsCoordinate longtituteCoord = GpsCoordinate.fromLongitude(gLocation.getLongitude());
		String result = "";
		result += ""
				+ latituteCoord.getDegrees()
				+ "°" 
				+ latituteCoord.getMinutes()
				+ "'" 
				+ latituteCoord.getSecondsMillis() / 1000.
				+ "\"" 
				+ latituteCoord.getDirection() + "  ";
		result += ""
				+ longtituteCoord.getDegrees()
				+ "°" 
				+ longtituteCoord.getMinutes()
				+ "'" 
				+ longtituteCoord.getSecondsMillis() / 1000.
				+ "\"" 
				+ longtituteCoord.getDirection();
		return result;
	}
	
	/**
	 * Returns the cached address only when the saved point is strictly closer than range metres,
	 * as measured by Location.distanceTo. A range of 0 can therefore never match. An empty store
	 * returns null.
	 */
	private static AddressInfo loadCachedAddress(Context context, double lat,
            double lon, double range) {
        String sLocationData = Prefs.getPref(context, "LocationData", "");
        if (sLocationData.equals("")) return null;            
        double cachedLat = Double.parseDouble(Prefs.getPref(context, "Latitude", "0"));
        double cachedLon = Double.parseDouble(Prefs.getPref(context, "Longitude", "0"));
                        
        Location cachedLocation = new Location("0");
        cachedLocation.setLatitude(cachedLat);
        cachedLocation.setLongitude(cachedLon);
        
        Location location = new Location("1");
        location.setLatitude(lat);
        location.setLongitude(lon);
        double distance = location.distanceTo(cachedLocation);
        if (distance < range) {
            try {
                // A corrupt or unreadable entry returns null, so the caller geocodes again and
                // overwrites it.
                byte[] data = Base64.decode(sLocationData.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                AddressInfo aInfo = (AddressInfo)ois.readObject();
                ois.close();
                bais.close();
                return aInfo;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

        }
        return null;
    }
	
	/**
	 * Inserts "_ts" before the last dot, so "IMG_1.jpg" becomes "IMG_1_ts.jpg". The name must
	 * contain a dot, because otherwise substring(0, -1) throws.
	 */
	public static String withTimestampSuffix(String fileName) {
    	int notPos = fileName.lastIndexOf(".");
    	return fileName.substring(0, notPos) + "_ts" + fileName.substring(notPos); 
    }
	
	/**
	 * Only the file name is kept. The result always lies in the directory from settings, not
	 * beside the source.
	 */
	public static String timestampedPath(String srcPath) {
    	File srcFile = new File(srcPath);
    	String fileName = srcFile.getName(); 
    	String tmpTargetFileName = withTimestampSuffix(fileName);
    	File targetFile = new File(
    			AppSettings.getDirectory(), 
    			tmpTargetFileName);
    	return targetFile.getAbsolutePath();
    } 
	
	/**
	 * Turns an EXIF date string into a Date through DateParser. Any parse exception reaches
	 * addTimestamp's handler.
	 */
	public static Date parseExifDate(String dateTimeString) {
		DateParser parser = new DateParser(dateTimeString);
		return parser.toDate();
	}
	
	/**
	 * Returns a new list in reverse order, leaving the original untouched, so top layouts can draw
	 * rows downward.
	 */
	private static ArrayList<String> reversedList(ArrayList<String> oList) {
		ArrayList<String> rList = new ArrayList<String>();
		for (int i = oList.size() - 1; i >= 0; i--) {
			rList.add(oList.get(i));
		}
		return rList;
	}

	// the camera list's batch: stamps a photo of the camera's photo folder with that camera's own settings
	// (its quality; the file's own time when its switch is on) into its copy folder (as name_ts.jpg);
	// the free version without a trial stamps within the free limits
	public static StampText addTimestamp(StampSettings cameraApp, String fileName, boolean overwriteAllowed, boolean freeVersion, Context context, Typeface customTypeface) {
		if (freeVersion && !cameraApp.isTrialMode()) {
			cameraApp.applyFreeVersionLimits();
		}
		String srcPath = new File(cameraApp.getDirectory(), fileName).getAbsolutePath();
		// AppSettings is global state, so stamping for this camera holds the class lock while its
		// settings are swapped in. The finally block reloads the saved settings even when stamping
		// throws.
		synchronized (AppSettings.class) {
			AppSettings.init(context);
			AppSettings.useCameraSettings(cameraApp);
			File datedCopy = null;
			try {
				if (cameraApp.isUseFileCreationTime()) {
					datedCopy = copyWithDate(srcPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(new File(srcPath).lastModified())), context);
				} else if (cameraApp.isOverwriteDate()) {
					datedCopy = copyWithDate(srcPath, cameraApp.getCustomDate(), context);
				}
				// keepOriginal is always true here, so the camera's photo is never replaced. When
				// a dated copy is used, its name matches the photo's, so the output is still
				// name_ts.
				return addTimestamp(datedCopy != null ? datedCopy.getAbsolutePath() : srcPath, false, overwriteAllowed, context, customTypeface, true);
			} finally {
				// The cache copy only feeds the stamp. The output was already written elsewhere,
				// so it is removed even after a failure.
				if (datedCopy != null) {
					datedCopy.delete();
				}
				AppSettings.reload();
			}
		}
	}

	// a copy of the photo in the cache whose EXIF date is the custom date ("yyyy-MM-dd HH:mm:ss"), or null when it is no such date
	private static File copyWithDate(String srcPath, String customDate, Context context) {
		SimpleDateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Non-lenient parsing rejects values such as month 13 rather than rolling them over, which
		// makes the method return null.
		customFormat.setLenient(false);
		try {
			// Converted to the colon-separated EXIF layout that parseExifDate reads back.
			String exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(customFormat.parse(customDate.trim()));
			File dir = new File(context.getCacheDir(), "customDate");
			dir.mkdirs();
			// The copy keeps the photo's name inside a shared cache folder, so it replaces any
			// earlier copy with that name.
			File copy = new File(dir, new File(srcPath).getName());
			FileInputStream in = new FileInputStream(srcPath);
			FileOutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.close();
			// Both date tags are set so that either lookup order finds the new date, and
			// saveAttributes rewrites the copy in place.
			ExifInterface exif = new ExifInterface(copy.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
			exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
			exif.saveAttributes();
			return copy;
		} catch (Exception e) {
			// Any failure returns null. The caller then stamps the original photo with its own
			// EXIF date.
			return null;
		}
	}
}
