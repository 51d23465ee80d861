/*
 * Shows the JPEGs of a chosen directory that have no stamped copy yet, in a full-screen swipeable
 * pager with a thumbnail strip that slides in and out, and lets the user stamp the current photo
 * and then keep or discard the result. onCreate finds the views, reads the screen size, prepares a
 * private thumbnail cache directory and the typeface, then calls loadImages, which fills
 * imageFiles, the list both adapters index by position. addTimestamp stamps the current photo in
 * the background and locks paging; only photoOK or photoCancel unlocks it again. photoOK drops the
 * kept photo from the list, photoCancel deletes the stamped copy, and finish prunes the thumbnail
 * cache and reports whether a copy was kept.
 */
package com.garretra.cameratimestamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import resources.ResourceStrings;

import com.garretra.cameraautotimestamp.R;

import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.FontCache;
import app.util.MediaFileUtils;
import app.ui.dialogs.AlertFactory;
import app.ui.dialogs.ShowOnceDialog;
import app.stamp.PhotoStamper;
import app.stamp.StampText;
import settings.AppSettings;
import com.garretra.cameratimestamp.model.AppConstants;
import naming.FileNames;
import android.support.v4.provider.DocumentFile;
import ads.AdHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdView.AdRequest;
import com.google.android.gms.ads.AdView.AdSize;
import widget.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.lucasr.twowayview.TwoWayView;

public class ManualTimestampActivity extends Activity {
    /**
     * Pager whose swiping can be switched off with setPagingEnabled while a stamp is pending.
     */
    private ExtendedViewPager viewPager;
    /**
     * Photos still to stamp; pager page index, thumbnail row index and list index are the same
     * number. Stays null if loadImages finds no JPEG.
     */
    private ArrayList<File> imageFiles;
    /**
     * Also the prefix of every cached thumbnail name in timestampDir, so deleteStaleFiles can
     * rebuild the expected names.
     */
    private static String TAG = "ManualTimestampActivity";
    /**
     * Screen size in pixels bounds the decode of full-size pages; thumbWidth bounds thumbnail
     * decodes.
     */
    private int screenWidth, screenHeight, thumbWidth;
    private PhotoPagerAdapter pagerAdapter;
    private ThumbAdapter thumbAdapter;
    private ImageButton addButton, okButton, cancelButton;
    private ProgressBar progressBar;
    private LinearLayout taskBarLayout;
    private TwoWayView thumbList;
    /**
     * Changes only when a slide animation ends, so it stays false while sliding in and true while
     * sliding out.
     */
    private boolean taskBarShown = false;
    /**
     * Current photo index, kept in step between the pager and the thumbnail strip.
     */
    private int selectedIndex = 0;
    /**
     * Private directory holding the cached thumbnail JPEGs for the chosen source directory.
     */
    private File timestampDir;
    /**
     * Set by photoOK; finish turns it into RESULT_OK, otherwise RESULT_CANCELED.
     */
    private boolean changed = false;

    /**
     * Stored as the row view's tag so a recycled row reuses its ImageView instead of searching for
     * it again.
     */
    class ThumbHolder {
        ImageView imageView;
        int position;
        View view;
    }

    /**
     * Carries a new page view and its position into the task that decodes its bitmap.
     */
    class PhotoHolder {
        PhotoView photoView;
        int position;
    }

    /**
     * Feeds the thumbnail strip from imageFiles, one row per photo.
     */
    public class ThumbAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ThumbAdapter() {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(imageFiles!=null) return imageFiles.size();
            else return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a file; callers only need the index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ThumbHolder holder;
            // Inflates only when no recycled row is offered; otherwise the holder comes back from
            // the row's tag.
            if(convertView==null) {
                holder = new ThumbHolder();
                view = inflater.inflate(R.layout.thumb_image_item, null);

                ImageView imageView = (ImageView) view.findViewById(R.id.imageViewThumb);
                holder.imageView = imageView;

                view.setTag(holder);
            }
            else {
                holder = (ThumbHolder) convertView.getTag();
                view = convertView;
            }
            // The row's id is set to its position so the shared click handler can tell which photo
            // was tapped from the view alone.
            holder.imageView.setId(position);
            holder.position = position;
            holder.view = view;
            view.setId(position);
            holder.view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = v.getId();
                    selectedIndex = position;
                    // Moving the pager fires onPageSelected, which re-selects the same row in the
                    // strip while it is shown.
                    viewPager.setCurrentItem(selectedIndex);
                }
            });

            // Each bind loads its thumbnail off the UI thread, first from the cache, else from the
            // photo.
            new AsyncTask<ThumbHolder, Void, Bitmap>() {

                private ThumbHolder holder;

                @Override
                protected Bitmap doInBackground(ThumbHolder... params) {
                    holder = params[0];
                    // Cache name is TAG plus the photo's name, e.g. IMG_0001.jpg is cached as
                    // ManualTimestampActivityIMG_0001.jpg.
                    File timestampFile = new File(timestampDir, TAG+imageFiles.get(holder.position).getName());
                    Bitmap bitmap;
                    if(timestampFile.exists()){
                        // A cached thumbnail is reused as is.
                        bitmap = MediaFileUtils.decodeBitmapSafe(timestampFile.getAbsolutePath());
                    }
                    else{
                        // No cached copy: decode at thumbWidth and save it as JPEG at quality 60
                        // for later binds.
                        bitmap = BitmapUtils.decodeThumbnail(imageFiles.get(holder.position).getAbsolutePath(), thumbWidth);
                        MediaFileUtils.saveJpeg(timestampFile.getAbsolutePath(), bitmap, 60);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // A null bitmap leaves the row's image as it was.
                    if (result != null) {
                        holder.imageView.setImageBitmap(result);
                    }

                }
            }.execute(holder);
            return view;
        }
    }



    /**
     * Builds the set of cache names the current list still needs and deletes every other file in
     * timestampDir. Because photoOK removes kept photos from imageFiles, their thumbnails go here;
     * with a null list the set is empty and the whole cache is cleared.
     */
    private void deleteStaleFiles(){
        HashSet<String> files = new HashSet<String>();

        for (int i = 0; imageFiles!=null && i < imageFiles.size(); i++) {
            files.add(TAG+imageFiles.get(i).getName());
        }
        // listFiles can return null, which the loop guard turns into no iterations.
        File[] stalefiles = timestampDir.listFiles();
        for (int i = 0; stalefiles!=null && i < stalefiles.length; i++) {
            if(!files.contains(stalefiles[i].getName())) {
                stalefiles[i].delete();
                DebugLog.log(TAG, stalefiles[i].getAbsolutePath()+" deleted.");
            }
        }
    }

    /**
     * Fills imageFiles with the directory's JPEGs that still need a stamp and attaches both
     * adapters. Must run after thumbList and taskBarLayout are set, since it uses both.
     */
    private void loadImages(String directory) {
        File dir = new File(directory);
        // The pager and strip show photos in this order, newest first.
        File[] filesArray = MediaFileUtils.listJpegsNewestFirst(dir);

        // No JPEGs at all: the task bar is hidden and imageFiles, viewPager and both adapters stay
        // unset.
        if (filesArray == null || filesArray.length == 0) {
            // no jpeg file available
            taskBarLayout.setVisibility(View.GONE);
            return;
        }

        imageFiles = new ArrayList<File>();
        for (int i = 0; i < filesArray.length; i++) {
            // Files whose name contains "_ts" are skipped, and so is any photo whose
            // PhotoStamper.timestampedPath already exists on disk, so only photos without a
            // stamped copy remain.
            if (filesArray[i].getName().contains("_ts")) continue;
            String timeStmpPath = PhotoStamper.timestampedPath(filesArray[i].getAbsolutePath());
            File timestampFile = new File(timeStmpPath);
            if (!timestampFile.exists()) {
                imageFiles.add(filesArray[i]);
            }
        }

        // Can still be zero when every JPEG was filtered out.
        int photoCount = 0;
        if (imageFiles != null) photoCount = imageFiles.size();
        viewPager = (ExtendedViewPager) findViewById(R.id.viewPager);


        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // setCurrentItem is called only when at least one page exists.
        if (photoCount > 0) {
            viewPager.setCurrentItem(selectedIndex);
        }


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int index) {
                // Syncs the strip only while it is shown; toggleTaskBar syncs it when it opens.
                if (taskBarShown) {
                    selectedIndex = viewPager.getCurrentItem();
                    thumbList.setSelection(selectedIndex);
                }
            }
        });

        // Created after imageFiles is filled, since getCount reads it.
        thumbAdapter = new ThumbAdapter();
        thumbList.setAdapter(thumbAdapter);
    }

    /**
     * Slides the thumbnail strip out or in. On hide, the strip becomes GONE only when the
     * animation ends so the slide stays visible; on show, it is made visible before sliding in.
     */
    private void toggleTaskBar() {
        if (taskBarShown) {
            Animation animation =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    thumbList.setVisibility(View.GONE);
                    taskBarShown = false;
                }
            });
            thumbList.startAnimation(animation);
        } else {
            // The strip opens with the row of the page currently shown.
            selectedIndex = viewPager.getCurrentItem();
            thumbList.setSelection(selectedIndex);
            thumbList.setVisibility(View.VISIBLE);
            Animation animation =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    taskBarShown = true;
                }
            });
            thumbList.startAnimation(animation);
        }
    }

    /**
     * Stamps the current page's photo in the background. onPreExecute captures the page and locks
     * the controls on the UI thread; on failure onPostExecute unlocks them and shows a toast, on
     * success it shows the stamped image with OK and Cancel, leaving paging locked until photoOK
     * or photoCancel.
     */
    public void addTimestamp(View view) {
        new AsyncTask<Void, Void, Void>() {

            // Set in onPreExecute and read later by doInBackground and onPostExecute.
            private int position;
            private String warning = null;
            private String message = null;
            String filePath;
            private View view;
            private int resultCode;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Empty list: only a message is set, so onPostExecute takes the failure
                    // branch.
                    if (imageFiles.size() == 0) {
                        message = ResourceStrings.getString(R.string.no_photos_in_directory);
                        return null;
                    }
                    filePath = imageFiles.get(position).getAbsolutePath();


                    // Passes true as the last argument where WritePermissionsActivity passes
                    // AppSettings.isKeepOriginal().
                    StampText stampText = PhotoStamper.addTimestamp(filePath, false, false, ManualTimestampActivity.this, AppSettings.getTypeface(), true);

                    // 4 and 8 both count as stamped, 8 adding a warning; 1 and any other code set
                    // a message, which means failure.
                    resultCode = stampText.getSequence();

                    // 4: stamped, 8: stamped without city name, 1: photo has no timestamp
                    if (resultCode == 4) {
                        //ok
                    } else if (resultCode == 8) {
                        warning = ResourceStrings.getString(R.string.city_name_unavailable);
                    } else if(resultCode== 1){
                        message = ResourceStrings.getString(R.string.photo_without_timestamp);
                    }
                    else {
                        // For other codes the StampText's top line is used as the error text.
                        message = stampText.getTopLine();
                    }

                    // A null message means stamped, so only then is the new file handed to the
                    // media scanner.
                    if(message==null) MediaFileUtils.scanMediaFile(ManualTimestampActivity.this, stampText.getTitle());
                } catch (Exception e) {
                    // Any exception becomes the message, so the UI is unlocked rather than left
                    // waiting.
                    message = ResourceStrings.getString(R.string.error) + ": " + e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // The task bar returns in both outcomes.
                taskBarLayout.setVisibility(View.VISIBLE);
                if (message != null) {
                    viewPager.setPagingEnabled(true);
                    thumbList.setPagingEnabled(true);
                    addButton.setVisibility(View.VISIBLE);
                    Toast.makeText(ManualTimestampActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Shows the stamped file, bounded by the screen size, on the page captured in
                    // onPreExecute.
                    Bitmap bitmap = BitmapUtils.decodeSampled(PhotoStamper.timestampedPath(filePath), screenWidth, screenHeight);
                    ((PhotoView) view).setImageBitmap(bitmap);
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    if (warning != null) {
                        Toast.makeText(ManualTimestampActivity.this, warning, Toast.LENGTH_LONG).show();
                    }
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                viewPager.setPagingEnabled(false);
                thumbList.setPagingEnabled(false);
                addButton.setVisibility(View.GONE);
                taskBarLayout.setVisibility(View.GONE);
                position = viewPager.getCurrentItem();
                // Pages are tagged with their position as a string in instantiateItem; this finds
                // the current one.
                view = viewPager.findViewWithTag("" + position);
            }
        }.execute();
    }

    @Override
    public void finish() {
        // Prunes the thumbnail cache before the result is set.
        deleteStaleFiles();
        Intent intent = new Intent();
        // The intent is empty either way; only the result code tells the caller whether a copy was
        // kept.
        if (changed) setResult(Activity.RESULT_OK, intent);
        else setResult(Activity.RESULT_CANCELED, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_manual_timestamp);
        // Settings must be loaded before the directory name and font below are read.
        AppSettings.init(this);
        AdHelper.init(this, "");
        changed = false;
        addButton = (ImageButton) findViewById(R.id.buttonAddTimestamp);
        okButton = (ImageButton) findViewById(R.id.buttonOK);
        cancelButton = (ImageButton) findViewById(R.id.buttonCancel);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        progressBar.setVisibility(View.GONE);

        // One cache directory per source directory, named from the encoded directory setting plus
        // "ManualTimestamp" under the app's private files directory.
        timestampDir = new File(getFilesDir(), FileNames.encodeName(AppSettings.getDirectory() + "ManualTimestamp"));
		if (!timestampDir.exists()) {
			timestampDir.mkdir();
		}

        // Thumbnail width of 75 dp in pixels, used for thumbnail decodes.
        thumbWidth = (int) BitmapUtils.dpToPx(75, this);
        DebugLog.log("thumbWidth", "" + thumbWidth);

        taskBarLayout = (LinearLayout) findViewById(R.id.layoutTaskBar);
        // A click listener that does nothing makes the bar clickable, so its taps are consumed by
        // it.
        taskBarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        thumbList = (TwoWayView) findViewById(R.id.listViewGallery);

        // Strip starts hidden, matching taskBarShown = false.
        thumbList.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();

        // The launching intent must carry "selectedDirectory"; without extras this throws.
        loadImages(extras.getString("selectedDirectory"));


        // A banner is added only in the free build.
        if (AppConstants.FREE_VERSION) {
            // ALl ADMOD Code Starts here
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId("");
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutAds);
            layout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            mAdView.loadAd(adRequest);
        }


        // The typeface is set before any stamping: a custom font comes from the fonts directory,
        // otherwise from assets, with Typeface.DEFAULT passed as the fallback.
        if(AppSettings.isFontFileCustom()){
            Typeface typeface = FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile()), Typeface.DEFAULT);
            AppSettings.setTypeface(typeface);
        }
        else{
            Typeface typeface = FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT);
            AppSettings.setTypeface(typeface);
        }

        // Warning about stamping again, shown through ShowOnceDialog under the key
        // "RE_STAMP_WARNING".
        ShowOnceDialog dialog = new ShowOnceDialog("RE_STAMP_WARNING", this, false);
        dialog.setTitle(ResourceStrings.getString(R.string.warning));
        dialog.setMessage(ResourceStrings.getString(R.string.restamp_warning));
        dialog.showDefault(false);
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Builds one new PhotoView per page from imageFiles and loads its bitmap in the background.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;


        public PhotoPagerAdapter() {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The page object is the view itself, as instantiateItem returns it.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            if (imageFiles != null) return imageFiles.size();
            else
                return 0;
        }

        @Override
        public View instantiateItem(ViewGroup collection, int position) {
            PhotoView photoView = new PhotoView(collection.getContext());
            collection.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final PhotoHolder holder = new PhotoHolder();
            // The position string is the tag addTimestamp, photoCancel and photoOK use with
            // findViewWithTag.
            photoView.setTag("" + position);

            holder.photoView = photoView;
            holder.position = position;

            // The click listener is attached only once a bitmap decodes, so a page whose decode
            // returned null does not toggle the strip.
            new AsyncTask<PhotoHolder, Void, Bitmap>() {

                private PhotoHolder holder;

                @Override
                protected Bitmap doInBackground(PhotoHolder... params) {
                    holder = params[0];
                    return BitmapUtils.decodeSampled(imageFiles.get(holder.position).getAbsolutePath(), screenWidth, screenHeight);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        holder.photoView.setImageBitmap(result);
                        holder.photoView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                toggleTaskBar();
                            }
                        });
                    }

                }
            }.execute(holder);

            return photoView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so after
            // photoOK removes an item, the pages get new position tags.
            return PagerAdapter.POSITION_NONE;
        }

    }


    /**
     * Discards the stamped copy of the current photo, shows the original again and unlocks the
     * controls. With a directory URI the copy is looked up in the document tree; otherwise it is
     * deleted as a plain file.
     */
    public void photoCancel(View v) {
        int position = viewPager.getCurrentItem();
        View view = viewPager.findViewWithTag("" + position);
        if (AppSettings.isUseDirectoryUri()) {
            DocumentFile documentDir = AppSettings.getDocumentFileForDirectory(this);
            // timestampedPath is applied to the bare name here, and only the resulting name is
            // used to look up the document.
            String timestampPath = PhotoStamper.timestampedPath(imageFiles.get(position).getName());
            File timeStampFile = new File(timestampPath);
            DocumentFile timeStampDocFile = documentDir.findFile(timeStampFile.getName());
            if (timeStampDocFile != null) {
                // Nothing is deleted when the tree has no such file; the original is redisplayed
                // either way.
                MediaFileUtils.deleteMediaEntry(this, timeStampDocFile, PhotoStamper.timestampedPath(imageFiles.get(position).getAbsolutePath()));
            }
            Bitmap bitmap = BitmapUtils.decodeSampled(imageFiles.get(position).getAbsolutePath(), screenWidth, screenHeight);
            ((PhotoView) view).setImageBitmap(bitmap);

        } else {
            MediaFileUtils.deleteFileAndMedia(this, new File(PhotoStamper.timestampedPath(imageFiles.get(position).getAbsolutePath())));
            Bitmap bitmap = BitmapUtils.decodeSampled(imageFiles.get(position).getAbsolutePath(), screenWidth, screenHeight);
            ((PhotoView) view).setImageBitmap(bitmap);
        }
        addButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        viewPager.setPagingEnabled(true);
        thumbList.setPagingEnabled(true);

    }

    /**
     * Keeps the stamped copy and removes the photo from the list so it no longer shows. The pager
     * then moves to the next page.
     */
    public void photoOK(View v) {
        int position = viewPager.getCurrentItem();
        View view = viewPager.findViewWithTag("" + position);
        imageFiles.remove(position);
        // The page view is removed before the adapters are told, and POSITION_NONE then rebuilds
        // the rest.
        viewPager.removeView(view);
        pagerAdapter.notifyDataSetChanged();
        thumbAdapter.notifyDataSetChanged();
        // The next photo shifts into the same index if there is one; else the previous index is
        // used, e.g. removing index 4 of 5 leaves 4 photos and shows index 3; with none left the
        // activity finishes.
        if (imageFiles.size() > position) {
            viewPager.setCurrentItem(position);

        } else if (imageFiles.size() > 0) {
            viewPager.setCurrentItem(position - 1);
        } else {
            // no image
            finish();
            return;
        }

        addButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        viewPager.setPagingEnabled(true);
        thumbList.setPagingEnabled(true);

        changed = true;
        Toast.makeText(ManualTimestampActivity.this, ResourceStrings.getString(R.string.timestamped_copy_created), Toast.LENGTH_SHORT).show();
        // In the trial version each kept copy costs one coin; when the balance reaches zero,
        // settings reset to defaults and an alert is shown.
        if(AppSettings.isVersionTrial()) {
            int coinsLeft = CameraAutoTimestampAppDetailActivity.getCoinBalance(this);
            if (coinsLeft > 0) {
                coinsLeft = CameraAutoTimestampAppDetailActivity.deductCoins(this, 1);
                if (coinsLeft <= 0) {
                    AppSettings.resetToDefaults();
                    CameraAutoTimestampAppDetailActivity.onRewardsEnded();
                    AlertFactory af = new AlertFactory(this);
                    af.createAlert(null, ResourceStrings.getString(R.string.rewards_ends_message), ResourceStrings.getString(android.R.string.ok));
                }
            }
        }


    }

}
