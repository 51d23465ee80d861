/*
 * Shows the photos passed in the "photoPaths" extra as a horizontal strip of thumbnails above one
 * full-size image. ThumbnailAdapter decodes the thumbnails at a density-dependent size. Selecting
 * one decodes the full file into the main view and moves the highlight, and selectedIndex keeps
 * that highlight correct when rows are rebound. A tap outside the strip toggles its visibility,
 * while onTouch and ignoreNextTouch stop touches on the strip from also toggling it.
 * onScanCompleted opens a scanned image in an external viewer.
 */
package com.garretra.cameratimestamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.garretra.cameraautotimestamp.R;

import app.ui.dialogs.ScanCompletedListener;

import app.util.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ComparisonActivity extends Activity implements View.OnTouchListener, ScanCompletedListener {
    private ArrayList<String> photoPaths;
    private int selectedIndex = 0;
    private Gallery gallery;
    private ImageView photoView;
    private static int highlightColor = 0xFF17BEF7;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    class ViewHolder {
        ImageView thumbView;
    }

    /**
     * Picks the value passed to decodeThumbnail from the screen's densityDpi. Unlisted densities
     * share the largest value with xxhdpi, so a 320 dpi screen gives 144 and a 640 dpi screen
     * gives 192. A non-zero restoreRotation rotates the decoded bitmap by that amount.
     */
    private Bitmap loadThumbnail(String path, float restoreRotation) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int thumbnailSize;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                thumbnailSize = 48;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                thumbnailSize = 64;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                thumbnailSize = 96;
                break;

            case DisplayMetrics.DENSITY_TV:
                thumbnailSize = 94;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                thumbnailSize = 144;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                thumbnailSize = 192;
                break;
            default:
                thumbnailSize = 192;
                break;
        }
        if (restoreRotation != 0) {
            return BitmapUtils.rotate(BitmapUtils.decodeThumbnail(path, thumbnailSize), restoreRotation, true);
        }
        return BitmapUtils.decodeThumbnail(path, thumbnailSize);
    }

    public class ThumbnailAdapter extends BaseAdapter {
        private LayoutInflater inflater;


        public ThumbnailAdapter(Context c) {
            // The inflater comes from the enclosing activity; the Context argument is not used.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return photoPaths.size();
        }

        /**
         * Items are just their positions; the data is read from photoPaths by index.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A thumbnail is decoded on every bind, whether the row is new or reused. The
            // ViewHolder saves the findViewById lookup when a row is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.comparison_item, null);

                holder.thumbView = (ImageView) view.findViewById(R.id.imageViewThumb);

                Bitmap bitmap = loadThumbnail(photoPaths.get(position), 0);
                if (bitmap != null) {
                    holder.thumbView.setImageBitmap(bitmap);
                }

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                holder.thumbView.setImageBitmap(loadThumbnail(photoPaths.get(position), 0));
            }
            // The background is set again on every bind, so a recycled row never keeps the
            // highlight from an earlier position.
            holder.thumbView.setId(position);
            if (position == selectedIndex) {
                view.setBackgroundColor(highlightColor);
            } else {
                view.setBackgroundColor(Color.WHITE);
            }
            return view;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comparison);
        Intent intent = getIntent();
        // The extra must hold at least one path, because photoPaths.get(0) below is read without a
        // check.
        photoPaths = intent.getStringArrayListExtra("photoPaths");

        gallery = (Gallery) findViewById(R.id.galleryBurstShots);
        photoView = (ImageView) findViewById(R.id.imageViewPhoto);
        gallery.setSpacing(0);

        gallery.setAdapter(new ThumbnailAdapter(this));
        gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             // Decodes the full file without subsampling. The loop runs to getCount, but
             // getChildAt covers only the children currently laid out and returns null past them,
             // hence the null check.
             Bitmap bitmap= BitmapFactory.decodeFile(photoPaths.get(position));
                for (int i = 0; i < gallery.getCount(); ++i) {
                    View child = gallery.getChildAt(i);
                    if (child != null) {
                        child.setBackgroundColor(Color.WHITE);
                    }
                }
                photoView.setImageBitmap(bitmap);
                selectedIndex = position;

                view.setBackgroundColor(highlightColor);

            }
        });
        gallery.setOnTouchListener(this);

        // The first photo is shown at start, matching selectedIndex's initial value of 0.
        Bitmap bitmap= BitmapFactory.decodeFile(photoPaths.get(0));
        photoView.setImageBitmap(bitmap);

    }

    private boolean ignoreNextTouch = false;

    /**
     * Returns false so the gallery still handles the touch itself; the flag only makes the
     * activity's onTouchEvent drop its next event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ignoreNextTouch = true;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag swallows exactly one event and then clears itself.
        if (ignoreNextTouch) {
            ignoreNextTouch = false;
            return false;
        }

        // Only ACTION_UP toggles, so a single tap flips visibility once rather than on both down
        // and up.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gallery.getVisibility() == View.VISIBLE) {
                gallery.setVisibility(View.GONE);
            } else {
                gallery.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }
}
