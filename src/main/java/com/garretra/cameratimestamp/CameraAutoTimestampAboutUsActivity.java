/*
 * Shows an about screen with a back button, the app name with its version, and a list of menu rows
 * built from LabeledAction entries. onCreate fills menuItems in display order and adds the rate
 * entry only while the "rating_key" preference is false. The list adapter draws each entry's
 * label, and the item click listener runs the listener of the entry at the same index. Each action
 * opens a dialog, a browser page, a mail chooser, a store page or a share flow.
 */
package com.garretra.cameratimestamp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import resources.ResourceStrings;

import com.garretra.cameraautotimestamp.R;

import app.ui.dialogs.LabeledAction;
import app.ui.dialogs.RateDialog;
import app.util.ShareUtils;

import com.garretra.cameratimestamp.model.AppConstants;

import java.util.ArrayList;

public class CameraAutoTimestampAboutUsActivity extends AAActivity {
    private TextView versionText;
    private ListView menuList;
    private ImageButton backButton;
    /**
     * Both row display and click dispatch index this list, so rows and actions match by position.
     */
    private ArrayList<LabeledAction> menuItems;

    /**
     * Inflates a new row on every call without reusing convertView. Each row hides its image and
     * shows only the entry's label.
     */
    public class MenuAdapter extends BaseAdapter{
        private LayoutInflater inflater =
                (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        @Override
        public int getCount()
        {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than the LabeledAction.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = inflater.inflate(R.layout.menu_item,null);

            ImageView coverImage = (ImageView)view.findViewById( R.id.imageMenu );

            TextView tv = (TextView)view.findViewById( R.id.textViewName );
            LabeledAction action = menuItems.get( position );
            tv.setText( action.getLabel() );

            coverImage.setVisibility(View.GONE);

            return view;
        }

    }

    private void setupMenu()
    {
        // Must run after menuItems is filled, since getCount reads its size.
        menuList.setAdapter( new MenuAdapter() );
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_about );

        getSupportActionBar().hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(0xFF59D9A4);
        }


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        backButton = (ImageButton) findViewById(R.id.previous_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CameraAutoTimestampAboutUsActivity.this.finish();
            }
        });

        menuItems = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The rate entry appears only while this flag is false. The same key is passed to
        // RateDialog.
        boolean ratingComplete = prefs.getBoolean( "rating_key", false );
        if ( !ratingComplete )
        {
            LabeledAction rateAction = new LabeledAction();
            rateAction.setLabel(ResourceStrings.getString(R.string.rate));
            rateAction.setListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String packageName = getPackageName();

                    RateDialog rateDialog = new RateDialog( CameraAutoTimestampAboutUsActivity.this, packageName, "rating_key" );
                    rateDialog.show();
                }
            });
            menuItems.add(rateAction);
        }

        LabeledAction actionLike = new LabeledAction();
        actionLike.setLabel( ResourceStrings.getString(R.string.like) );
        actionLike.setListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                String url = "http://www.social.example/exampleapps";
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        menuItems.add( actionLike );

        LabeledAction actionContact = new LabeledAction();
        actionContact.setLabel( ResourceStrings.getString(R.string.contact) );
        actionContact.setListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"admin@exampleapps.example"});

                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                    // The subject is the package name plus the version name, with " Pro" appended
                    // when AppConstants.FREE_VERSION is false. If the package lookup fails, the
                    // mail is sent without a subject.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getPackageName()+" "+info.versionName+ ( AppConstants.FREE_VERSION ? "" : " Pro") );
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                try
                {
                    // If no app can handle the mail intent, starting the chooser throws, and a
                    // short toast is shown instead.
                    startActivity(Intent.createChooser(intent, ResourceStrings.getString(R.string.email) + "..."));
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(CameraAutoTimestampAboutUsActivity.this, ResourceStrings.getString( R.string.email_not_available ), Toast.LENGTH_SHORT).show();
                }
            }
        });
        menuItems.add( actionContact );


        LabeledAction actionOtherApps = new LabeledAction();
        actionOtherApps.setLabel( ResourceStrings.getString(R.string.otherApps) );
        actionOtherApps.setListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                try {
                    // Tries the store app's URI first and falls back to the web store page when no
                    // activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleApps")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleApps")));
                }
            }
        });
        menuItems.add( actionOtherApps );

        LabeledAction actionShare = new LabeledAction();
        actionShare.setLabel( ResourceStrings.getString(R.string.share_app) );
        actionShare.setListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                // Hands the package name to ShareUtils so the share content can refer to this app.
                ShareUtils.shareApp( CameraAutoTimestampAboutUsActivity.this, getPackageName() );
            }
        });
        menuItems.add( actionShare );

        LabeledAction actionWebsite = new LabeledAction();
        actionWebsite.setLabel( "ExampleApps.example" );
        actionWebsite.setListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                String url = "http://www.exampleapps.example";
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        menuItems.add( actionWebsite );

        menuList = (ListView) findViewById( R.id.listViewMenus );
        menuList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {

                        // The position maps straight into menuItems, matching the adapter's order.
                        LabeledAction menuItem = menuItems.get( position );
                        menuItem.getListener().onClick( view );
                    }
                }
        );

        setupMenu();

        versionText = (TextView) findViewById(R.id.versionName);

        try
        {
            // If the package lookup fails, the version text keeps whatever the layout set.
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_ACTIVITIES);
            versionText.setText( ResourceStrings.getString( R.string.app_name_auto_timestamp ) + " " + info.versionName);
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }
    }





    /**
     * Inflates with a null parent before setting the view, so any layout_ attributes on the
     * layout's root element are not applied.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView( getLayoutInflater().inflate(layoutResID, null) );
    }
}
