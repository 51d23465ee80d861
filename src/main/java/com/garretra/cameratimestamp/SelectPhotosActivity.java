/*
 * Lists the JPEG images that MediaStore holds under a given directory in a checkable grid, loading
 * thumbnails lazily through a disk cache, and returns the checked paths to the caller. onCreate
 * reads the intent extras, prepares the thumbnail cache folder and the placeholder, and starts a
 * cursor loader. When the query finishes, populateGrid filters the rows into parallel arrays,
 * builds the adapter, wires the select-all, select and cancel controls, and prunes stale cache
 * files. The checked array is shared between row listeners, the select-all listener and the select
 * button, and selectedCount mirrors how many of its entries are true.
 */
package com.garretra.cameratimestamp;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretra.cameratimestamp.model.AppConstants;
import app.util.MediaFileUtils;
import app.util.BitmapUtils;
import app.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SelectPhotosActivity extends AAActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Set to the checked paths on select and to null on cancel; being static, it stays readable
	 * after the activity finishes.
	 */
	public static ArrayList<String> selectedImages;
	private static String TAG = "SelectPhotosActivity";
	private static Bitmap placeholderBitmap;
	private String directory;
	/**
	 * Never assigned, so it is 0; the same id is used to init and to destroy the loader.
	 */
	private static int loaderId;
	private PhotoAdapter adapter;
	private CheckBox selectAllCheckBox;
	private TextView selectedCountText;

	private int selectedCount = 0;
	private String copyDirectory;
	private File copyDir;
	/**
	 * Default only; onCreate recomputes it from the screen size before any thumbnail is decoded.
	 */
	private int thumbnailSize = 300;

    private String updateKeyPref = "updateKey20160312";
	
	
	/**
	 * The stamped copy is looked up by name only, e.g. /x/IMG_1.jpg maps to
	 * copyDirectory/IMG_1_ts.jpg; copyDirectory must already be set by onCreate.
	 */
	private boolean hasStampedCopy(String filePath) {
		boolean result = false;
		String fName = MediaFileUtils.getBaseName(new File(filePath).getName());
		String ext = MediaFileUtils.getExtension(filePath);
		String copyPath = copyDirectory+"/"+fName+"_ts."+ext;
		File copyFile = new File (copyPath);
		if (copyFile.exists()) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Deletes the direct children of the work directory, then the directory itself; a child that
	 * is a non-empty folder is not removed, and then the final delete fails without any report.
	 */
	private void clearDirectory() {
		File appDir = new File(AppConstants.WORK_DIRECTORY);
		if (appDir.exists ()) {
			File [] files =  appDir.listFiles();
			if (files != null) {
				for (int i=0; i<files.length; i++) {
					files[i].delete();
				}
			}
			appDir.delete();
		}
		
	}
	
	/**
	 * The four arrays are parallel and indexed by grid position, and getCount reads ids, so all of
	 * them must have the same length. checked is the very array that populateGrid holds, so writes
	 * made here are what the select button reads.
	 */
	public class PhotoAdapter extends BaseAdapter {

		private long [] ids;
		private String [] paths;
		private boolean [] checked;
		private boolean [] starred;
		private LayoutInflater inflater;

		public PhotoAdapter (String [] paths, long [] ids, boolean [] starred, boolean [] checked) {
			this.inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			this.ids = ids;
			this.paths = paths;
			this.starred = starred;
			this.checked = checked;
		}

		@Override
		public int getCount() {
			return this.ids.length;
		}

		/**
		 * Item and id are just the position; data is always looked up by index in the arrays.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView;
			final ViewHolder holder;
			// Rows are recycled, and the holder is kept in the view's tag so the child lookups
			// happen once per inflated row.
			if (convertView == null) { 
				holder = new ViewHolder();
				rowView = this.inflater.inflate(R.layout.gallery_item, null);
				holder.thumbnail = (ImageView) rowView.findViewById(R.id.thumbImage);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.itemCheckBox);
				holder.starLabel = (TextView) rowView.findViewById(R.id.textViewStar);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (ViewHolder)rowView.getTag();
			}

			
			// The view ids are replaced by the position so the click listeners can recover the
			// array index through getId().
			holder.checkBox.setId(position);
			holder.thumbnail.setId(position);
			
			// The placeholder is set first so a recycled row does not show the previous image
			// while its own thumbnail loads.
			holder.thumbnail.setImageBitmap(placeholderBitmap);
		
			holder.checkBox.setChecked(checked[position]);
			holder.starLabel.setVisibility(starred[position] ? View.VISIBLE : View.INVISIBLE);
			holder.position = position;
			
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					// Keeps selectedCount and the "n/total" label in step with the array;
					// unchecking any single item also clears the select-all box.
					if (cb.isChecked()) {
	                    checked[id] = true;
	                    selectedCount ++;
	                    selectedCountText.setText(selectedCount+"/"+checked.length);
	                } else {
	                    checked[id] = false;
	                    selectAllCheckBox.setChecked(false);
	                    selectedCount --;
	                    selectedCountText.setText(selectedCount+"/"+checked.length);
	                }
				}
			});
			
			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	               int id = v.getId();

		            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + paths[id]), "image/*");
					startActivity(intent);
	            }
	        });
			
			// A new background task is started on every bind and captures the holder that it is
			// given.
			new AsyncTask<ViewHolder, Void, Bitmap>() {
				private ViewHolder holder;
				@Override
				protected Bitmap doInBackground(ViewHolder... params) {
					return loadThumbnail(params);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					showThumbnail(bitmap);
				}
				
				// Uses the cached thumbnail if present, otherwise creates and caches it
				protected Bitmap loadThumbnail(ViewHolder... params) {
					
					holder = params[0];
					
					Bitmap bitmap = null;
					// Cache files live in copyDir under the source file's name. On a hit the
					// cached JPEG is decoded; on a miss the source is decoded scaled to
					// thumbnailSize and saved at JPEG quality 60 for the next bind.
					final File f = new File (copyDir,new File(paths[holder.position]).getName());
					if (f.exists()) {
						bitmap = MediaFileUtils.decodeBitmapSafe(f.getAbsolutePath());
					} else {
						bitmap = BitmapUtils.decodeThumbnail(paths[holder.position], thumbnailSize);
						MediaFileUtils.saveJpeg(f.getAbsolutePath(), bitmap, 60);
					}

					return bitmap;
				
				}
				
				// Runs on the UI thread; a null bitmap leaves the placeholder in place.
				protected void showThumbnail(Bitmap bitmap) {
					super.onPostExecute(bitmap);
					if (bitmap != null)
						holder.thumbnail.setImageBitmap(bitmap);
				}

			}.execute(holder);
			
			return rowView;
		}		
	}
	
	/**
	 * position is the index of the row currently bound, which the thumbnail task reads.
	 */
	class ViewHolder {
        TextView starLabel;
        ImageView thumbnail;
        CheckBox checkBox;
        int position;
    }
	
	private Cursor cursor;
	private boolean showAllPhotos;
	
	public void populateGrid(Loader<Cursor> loader, Cursor data) {
		cursor = data;
		HashSet<String> paths = new HashSet<>();
		int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		int pathColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		
		ArrayList<String> filePaths = new ArrayList<>();
		ArrayList<Long> fileIds = new ArrayList<>();

		int countAll = cursor.getCount();

		int countValid = 0;
		String [] photoPaths;
		long [] photoIds;

	    HashSet<String> mediaFileNames = new HashSet<>();

		// Every row's file name goes into mediaFileNames whatever the filter says, so pruning
		// later only removes cache files for images that MediaStore no longer reports.
		for(int i = 0; i < countAll; i++){
			cursor.moveToPosition(i);
			long id = cursor.getLong(idColumnIndex);
			String path = cursor.getString(pathColumnIndex);
			File file = new File(path);
            mediaFileNames.add(new File(path).getName());
			// A row is kept only if the file is readable, its path contains directory, it is not
			// itself a "_ts." copy, it has a JPEG name, and either all photos are shown or it has
			// no stamped copy yet. E.g. with showAllPhotos false, IMG_1.jpg is hidden once
			// IMG_1_ts.jpg exists.
			if (file.exists() && file.canRead() && path.indexOf(directory) >= 0 && path.indexOf("_ts.") < 0 && MediaFileUtils.isJpegName(file.getAbsolutePath()) && (showAllPhotos || !hasStampedCopy(path))) {
				filePaths.add(path);
				fileIds.add(id);
				countValid ++;
			}
		}
	   
		// Copies the lists into arrays, keeping the query order (newest _ID first).
		photoPaths = new String[countValid];
		photoIds = new long[countValid];
		boolean [] checked =  new boolean[countValid];
		boolean [] starred =  new boolean[countValid];
		for (int i=0; i<countValid; i++) {
			photoPaths[i] = filePaths.get(i);
			paths.add(photoPaths[i]);
			photoIds[i] = fileIds.get(i);
			checked[i] = false;
			// Stars only appear in show-all mode, marking photos that already have a stamped copy.
			starred[i] = showAllPhotos ? hasStampedCopy(photoPaths[i]) : false;
		}
		// Every checked entry starts false, so the count starts at zero.
		selectedCount = 0;
		
		
		GridView photoGrid = (GridView) findViewById(R.id.PhoneImageGrid);
		
		adapter = new PhotoAdapter(photoPaths, photoIds, starred, checked);
		photoGrid.setAdapter(adapter);
		
		Button selectBtn = (Button) findViewById(R.id.selectBtn);
	    Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
	    
	    selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);
	    selectAllCheckBox.setEnabled(true);
	    
	    
	    selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With no photos there is nothing to toggle.
            	if (checked.length == 0) return;
            	CheckBox selectAllCheckBox = (CheckBox) v;
            	if (selectAllCheckBox.isChecked()) {
            		for (int i=0; i<checked.length; i ++) {
                		checked[i] = true;
                	}
            		// A fresh adapter over the same arrays is set so every visible row rebinds
            		// with the new checked state.
            		adapter = new PhotoAdapter(photoPaths, photoIds, starred, checked);
            		photoGrid.setAdapter(adapter);
            		photoGrid.invalidate();
            		selectedCount = checked.length;
            		selectedCountText.setText(selectedCount+"/"+checked.length);
            	} else {
            		for (int i=0; i<checked.length; i ++) {
            			checked[i] = false;
                	}
            		adapter = new PhotoAdapter(photoPaths, photoIds, starred, checked);
            		photoGrid.setAdapter(adapter);
            		photoGrid.invalidate();
                    selectedCount = 0;
                    selectedCountText.setText(selectedCount+"/"+checked.length);
            	}
            }
        });
	    
	    selectBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Paths are collected in grid order.
	        	int length = checked.length;
	        	ArrayList<String> selectedList = new ArrayList<>();
				
	        	for (int i=0; i<length; i++) {
					if (checked[i]) {
						selectedList.add(photoPaths[i]);
					}
				}
				
				selectedImages = selectedList;
				
				Intent output = new Intent();
            	// The ArrayList is passed as a Serializable extra.
            	output.putExtra("selectedImages", selectedList);
				setResult(RESULT_OK, output);
	    		finish();
	        }
	    });

	    cancelBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	selectedImages = null;
	        	Intent output = new Intent();
            	setResult(RESULT_CANCELED, output);
	    		finish();
	        }
	    });
	    
	    // Shows the starting label, e.g. "0/12".
	    selectedCountText.setText(selectedCount+"/"+countValid);
	    
	    // The rows have now been copied into arrays, so the loader is destroyed and the cursor is
	    // not read again.
	    getLoaderManager().destroyLoader(loaderId);
		
		//Clearing Unused Files
	    File [] fList = copyDir.listFiles();
	    if (fList != null) {
	    	for (int i=0; i<fList.length; i++) {
	    		if (!mediaFileNames.contains(fList[i].getName())) {
	    			fList[i].delete();
	    		}
	    	}
	    }
	}
	
	public void finish () {		
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// getExtras() must not be null here; a missing showAllPhotos reads as false.
		directory = getIntent().getExtras().getString("directory");
		copyDirectory = getIntent().getExtras().getString("copyDirectory");
		showAllPhotos = getIntent().getExtras().getBoolean("showAllPhotos");
		selectedCountText = (TextView) findViewById(R.id.textViewTotalSelected);

        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0xFF59D9A4);
        }

        getLoaderManager().initLoader(loaderId, null, this);

		File appDir = new File(AppConstants.WORK_DIRECTORY);
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		
		clearDirectory ();
		
		File photoDir = new File(directory);
		String photoDirName = photoDir.getName();
		// The cache folder sits in internal storage and is named after the last segment of
		// directory, e.g. /sdcard/DCIM/Camera gives files/Camera; mkdir creates only that one
		// level.
		copyDir = new File(getFilesDir(), photoDirName);
		if (!copyDir.exists()) {
			copyDir.mkdir();
		}
		
		DisplayMetrics metrics = BitmapUtils.getDisplayMetrics (this);
		
	    // One third of the shorter screen side, at least 300; e.g. 1080x1920 gives 360, 720x1280
	    // gives 300.
	    thumbnailSize = Math.min(metrics.widthPixels, metrics.heightPixels)/3;

	    thumbnailSize = Math.max(300, thumbnailSize);
		
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grey);
		// The placeholder is only scaled up, to the thumbnail width; e.g. width 120 with size 360
		// gives scale 3.0.
		if (thumbnailSize > placeholderBitmap.getWidth()) {
			float scale = ((float)thumbnailSize)/(float)placeholderBitmap.getWidth();
			placeholderBitmap = BitmapUtils.scaleRotate(placeholderBitmap, 0, scale, true);
		}
		
		// Thumbnails cached before this update are discarded once on larger screens
		String updateDone = Prefs.getPref(this, updateKeyPref, "");
		// The cache is cleared at most once, and only when thumbnails are larger than 305; the
		// pref is written only inside this branch, so smaller screens run the check on every
		// launch and skip it each time.
		if (updateDone.equals("") && thumbnailSize > 305) {
			File [] dFiles = copyDir.listFiles();
			if (dFiles != null && dFiles.length > 0) {
				for (int i=0; i<dFiles.length; i++) {
					dFiles[i].delete();
				}
			}
			Prefs.setPref(this, updateKeyPref, "true");
		}

		loadAd("Deleted By AllInOne");
		
		
	}

	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Matches any DATA containing directory, newest first; % or _ in directory act as LIKE
		// wildcards, which is why populateGrid checks the path again.
		String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
		String selection = MediaStore.Images.Media.DATA + " like ? ";
		String[] selectionArgs = {"%"+directory+"%"};
		
		return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection , selectionArgs, MediaStore.Images.Media._ID + " DESC");
		
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		populateGrid(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		
	}
	
	@Override 
	public void onDestroy(){
		// Cleanup runs only when the activity is finishing, not when it is destroyed to be
		// recreated. Any exception from closing the cursor, e.g. when no load ever finished and
		// cursor is null, is ignored; the thumbnail cache in copyDir is kept.
		if (isFinishing()) {
			try {
			cursor.close();
			} catch (Exception e) {

			}
			
			clearDirectory ();
		}
		super.onDestroy();
	}

}
