/*
 * Lets the user pick a photo album. A background task queries the device's MediaStore images,
 * groups qualifying JPEGs that carry an EXIF date into AlbumInfo entries per bucket, decodes a
 * cover thumbnail for each, and then fills a grid. Intent extras read in onCreate set the filters
 * and the title before the task starts. Tapping a cell stores its index in selectedPosition,
 * redraws the grid with a border on that cell and enables OK. OK returns the chosen album's
 * directory and cover id as the activity result. Cover bitmaps are shared by the list and the
 * adapter, and are recycled when the activity finishes.
 */
package com.garretra.cameratimestamp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.media.ExifInterface;

import com.garretra.cameraautotimestamp.R;
import com.garretra.middletier.ui.BorderImageView;

import app.util.BitmapUtils;
import app.util.MediaFileUtils;

import settings.AlbumInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class AlbumsActivity extends AAActivity
{
    /**
     * Holds the albums in the order they are first seen by the id-descending query. It is filled
     * by loadAlbums on the worker thread and read by the grid adapter, the OK handler and
     * onDestroy.
     */
    private ArrayList<AlbumInfo> albums;
    /**
     * Target edge in pixels for cover decoding. onCreate replaces it with 100dp converted to
     * pixels, capped at 800.
     */
    private int thumbnailSize = 200;
    private boolean internalStorageOnly = false;
    private boolean dcimOnly = false;
    private String externalStorageRoot;
    private int borderWidth = 3;
    private int borderColor = 0xFF59D9A4;
    /**
     * Index of the tapped grid cell, or -1 before any tap. OK stays disabled while it is -1.
     */
    private int selectedPosition = -1;
    /**
     * Images whose parent directory equals this path, compared case-insensitively, are left out of
     * the album list.
     */
    private String photoCopiesDirectory;
    private String title;

    public AlbumsActivity()
    {
        super();
        // Used as a substring filter on image paths when internalStorageOnly is set.
        externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Runs on the AsyncTask worker thread and rebuilds albums from scratch. Rows arrive newest id
     * first, so the first surviving row of each bucket sets that album's cover id and path, and
     * later rows only raise its count. For example, rows with ids 42, 17 and 5 in one bucket give
     * cover id 42, the path of 42's file and a count of 3.
     */
    private void loadAlbums()
    {
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] imageProjection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};

        Cursor cursor = getContentResolver().query(imagesUri, imageProjection, null, null, "_id DESC");
        Hashtable<String, AlbumInfo> map = new Hashtable<>();
        albums = new ArrayList<>();
        // Only the last name of the public DCIM directory is kept, so the filter below passes any
        // path that contains that name anywhere.
        String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName();

        if ( cursor != null )
        {
            while (cursor.moveToNext())
            {
                String path = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                if ( path == null )
                    continue;

                if ( internalStorageOnly && !path.contains( externalStorageRoot ))
                    continue;

                if ( dcimOnly )
                {
                    // An empty name turns the DCIM filter off rather than dropping every row.
                    if ( !dcimPath.isEmpty() )
                    {
                        if ( !path.contains(dcimPath))
                            continue;
                    }
                }

                File file = new File(path);

                if ( file.getParentFile() == null )
                    continue;

                String directory = file.getParentFile().getAbsolutePath();
                String bucketId = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

                if ( bucketId ==null )
                    continue;

                // The JPEG name check runs first so that EXIF is only opened for JPEG files.
                // Stamped copies with "_ts." in the path, files in the copies folder, and images
                // without an EXIF date are then skipped.
                if ( !MediaFileUtils.isJpegName(path))
                    continue;

                // ignore stamped photos and the photo copies folder
                if ( (photoCopiesDirectory!=null && directory.equalsIgnoreCase( photoCopiesDirectory )) || path.contains("_ts.") || !hasExifDate(path ))
                    continue;

                // map gives the lookup by bucket, while albums keeps insertion order for the grid.
                if ( !map.containsKey( bucketId ))
                {
                    AlbumInfo album = new AlbumInfo();
                    album.setId(bucketId);
                    album.setName( cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    album.setCoverId( cursor.getLong(cursor.getColumnIndex( MediaStore.Images.Media._ID )));
                    album.setPath( path );
                    album.setDirectory( directory );
                    album.count++;
                    albums.add( album );
                    map.put( bucketId, album );
                }
                else
                {
                    AlbumInfo album = map.get( bucketId);
                    if ( album != null )
                    {
                        album.count++;
                    }
                }
            }

            cursor.close();
        }

        // Covers are decoded here, still off the main thread. A failed decode leaves a null cover,
        // which getView tries again.
        for ( int i=0; i < albums.size(); i++ )
        {
            AlbumInfo album = albums.get( i );
            Bitmap thumbnail = BitmapUtils.decodeThumbnail( album.getPath(), thumbnailSize );

            if ( thumbnail != null )
            {
                album.setCover( thumbnail );
            }
            else
            {
                album.setCover( null );
            }
        }
    }

    /**
     * Returns true only when the file's EXIF holds a DateTime tag. Any exception from
     * ExifInterface counts as no date, so that image is excluded.
     */
    private static boolean hasExifDate( String fullPath )
    {
        String exifDate = null;
        try
        {
            ExifInterface oldExif = new ExifInterface(fullPath);
            exifDate = oldExif.getAttribute( ExifInterface.TAG_DATETIME);
        }
        catch (Exception ignored)
        {
        }

        return exifDate!=null;
    }
    /**
     * Must run on the main thread after albums is loaded. The adapter keeps the same list
     * instance, so covers it caches later are stored on these albums.
     */
    private void populateGrid()
    {
        final GridView grid = (GridView) findViewById( R.id.gridViewAlbums );
        final AlbumGridAdapter adapter = ( new AlbumGridAdapter(this, albums));
        grid.setAdapter( adapter );
        grid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                     View v, int position, long id) {
                        // Records the tapped index and redraws every visible cell, so the border
                        // moves from the old selection to the new one.
                        selectedPosition = position;
                        adapter.notifyDataSetChanged();

                        Button okButton = findViewById(R.id.buttonOK);
                        // Enabling OK only after a tap keeps selectedPosition a valid index for
                        // albums.get in the OK handler.
                        okButton.setEnabled(true);
                    }
                }
        );
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_albums );

        getSupportActionBar().hide();

        // Setting the status bar colour needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(0xFF59D9A4);
        }


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 3dp in pixels, used for the selected cell's border.
        borderWidth = (int)BitmapUtils.dpToPx(3,this);

        // The filters and title come from the launching intent and must be set before the task
        // below reaches loadAlbums.
        photoCopiesDirectory = getIntent().getExtras().getString("photoCopiesDirectory");
        internalStorageOnly = getIntent().getExtras().getBoolean( "internalStorageOnly", false );
        dcimOnly = getIntent().getExtras().getBoolean( "dcimOnly", false );
        title = getIntent().getExtras().getString( "title");

        if ( title !=null )
        {
            TextView header = findViewById(R.id.textViewTitle);
            header.setText(title);
        }
        // For example, at a density of 2.0 this is 200 px. The next step caps it at 800 px.
        thumbnailSize = (int)BitmapUtils.dpToPx(100,this);



        // limit thumbnail size to 800 for better memory performance
        thumbnailSize = Math.min( thumbnailSize, 800 );

        // Loads albums off the main thread. onPreExecute and onPostExecute run on the main thread
        // before and after that work.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground( Void... params )
            {
                loadAlbums();
                return null;
            }

            @Override
            protected void onPreExecute()
            {
                // Back and OK are disabled while loading.
                ImageButton previousButton = (ImageButton) findViewById(R.id.previous_button);
                previousButton.setEnabled(false);

                Button okButton = findViewById(R.id.buttonOK);
                okButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute( Void params )
            {
                populateGrid();

                ImageButton previousButton = (ImageButton) findViewById(R.id.previous_button);
                previousButton.setEnabled(true);
                previousButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        finish();
                    }
                });

                Button okButton = findViewById(R.id.buttonOK);
                // OK stays disabled until a grid cell is tapped.
                okButton.setEnabled(false);

                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // selectedPosition is at least 0 here because only the grid click enables
                        // OK.
                        AlbumInfo album =  albums.get(selectedPosition);

                        Intent intent = new Intent();
                        intent.putExtra( "selectedDirectory", album.getDirectory());
                        intent.putExtra( "selectedCoverID", album.getCoverId());
                        setResult(RESULT_OK,intent);

                        finish();
                    }
                });

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarWait);
                // Hides the loading spinner once the grid and buttons are ready.
                progressBar.setVisibility(View.GONE);
            }
        }.execute();

    }

    /**
     * Covers are recycled only when the activity is finishing. getView's isRecycled check decodes
     * a new thumbnail if a recycled cover is ever drawn.
     */
    @Override
    public void onDestroy()
    {
        if ( isFinishing() && albums != null )
        {
            for ( int i=0; i < albums.size(); i++ )
            {
                AlbumInfo album =  albums.get(i);
                if ( album.getCover()!=null )
                {
                    album.getCover().recycle();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Shares the activity's albums list and reads selectedPosition, borderColor, borderWidth and
     * thumbnailSize from the outer activity.
     */
    public class AlbumGridAdapter extends BaseAdapter {

        ArrayList<AlbumInfo> albums = new ArrayList<>();
        private LayoutInflater inflater;

        public AlbumGridAdapter(Context context, ArrayList<AlbumInfo> albums)
        {
            this.albums = albums;
            inflater =
                    (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }
        @Override
        public int getCount()
        {
            return albums.size();
        }

        @Override
        public Object getItem(int position)
        {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, since rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent)
        {
            View view;
            AlbumViewHolder holder;
            // A new cell gets a holder stored as its tag, and a reused cell takes its holder back
            // from that tag. The views are looked up again below in both cases.
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.album_grid, parent,
                        false);
                holder = new AlbumViewHolder();
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (AlbumViewHolder) view.getTag();
            }

            holder.nameText = (TextView) view.findViewById(R.id.album_text);
            holder.directoryText = (TextView) view.findViewById(R.id.album_directory);
            holder.coverImage = (BorderImageView) view.findViewById(R.id.album_image);
            AlbumInfo album = albums.get(position);

            holder.nameText.setText(album.getName());
            holder.directoryText.setText(album.getDirectory());
            // A live cover is shown directly. The selected cell gets the border, and every other
            // cell has it turned off, because cells are reused.
            if ( album.getCover() != null && !album.getCover().isRecycled() )
            {
                if ( selectedPosition == position )
                {
                    holder.coverImage.setImageBitmap(album.getCover());
                    holder.coverImage.setBorderColor(borderColor);
                    holder.coverImage.setBorderWidth(borderWidth);
                    holder.coverImage.setShowBorder(true);
                }
                else
                {
                    holder.coverImage.setImageBitmap(album.getCover());
                    holder.coverImage.setShowBorder(false);
                }

            }
            else
            {
                // When the cover is missing or recycled, it is decoded on the main thread and
                // cached on the album. If decoding fails, nothing is set on the image view.
                Bitmap thumbnail = BitmapUtils.decodeThumbnail( album.getPath(), thumbnailSize );
                if ( thumbnail != null )
                {
                    album.setCover(thumbnail);

                    if ( selectedPosition == position )
                    {
                        holder.coverImage.setImageBitmap(thumbnail);
                        holder.coverImage.setBorderColor(borderColor);
                        holder.coverImage.setBorderWidth(borderWidth);
                        holder.coverImage.setShowBorder(true);
                    }
                    else
                    {
                        holder.coverImage.setImageBitmap(thumbnail);
                        holder.coverImage.setShowBorder(false);
                    }
                }
            }

            return view;
        }

        class AlbumViewHolder
        {
            TextView nameText;
            TextView directoryText;
            BorderImageView coverImage;
        }

    }
}
