/*
 * About screen that shows the app's version and turns four rows into links, which open web pages
 * through whatever app handles the URL. onCreate inflates the layout, installs its toolbar as the
 * action bar with an Up arrow, fills the version text from the package manager and attaches the
 * click listeners. The other lifecycle callbacks only log. Pressing Up finishes the activity,
 * which returns the user to the screen that started it.
 */
package com.galmerio.layoutlibrary;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {
    private static final String TAG = "InfoActivity";

    /**
     * Row containers looked up in onCreate; each one becomes a tappable link.
     */
    private LinearLayout ll_emDev;
    private LinearLayout ll_galmeRio;
    private LinearLayout ll_grd;
    private LinearLayout ll_terms;
    private LinearLayout ll_kst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_info);
        //Use the layout's toolbar as the action bar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // Installing the toolbar first means getSupportActionBar below returns the action bar
        // backed by this toolbar.
        setSupportActionBar(myToolbar);
        //Set the toolbar title/appname
        myToolbar.setTitle(R.string.app_name);
        //Enable back navigation on the action bar
        ActionBar actionbar = getSupportActionBar();
        // getSupportActionBar can return null, so the Up arrow is enabled only when an action bar
        // exists.
        if (actionbar!=null){
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        //Get pointers to the ll objects
        ll_emDev=findViewById(R.id.ll_emdev);
        ll_galmeRio=findViewById(R.id.ll_em);
        ll_grd = findViewById(R.id.ll_grd);
        ll_terms = findViewById(R.id.ll_emterms);
        //Display the version number on the about page
        TextView versionname = findViewById(R.id.versionname);
        // The version text is filled only if the layout has a versionname view.
        if (versionname!=null){
            String packname = getPackageName();
            PackageManager packageManager = getPackageManager();
            PackageInfo pi;
            try {
                // If the lookup of the app's own package throws, the stack trace is printed and
                // the TextView keeps its layout text.
                pi = packageManager.getPackageInfo(packname,PackageManager.GET_ACTIVITIES);
                String vername = pi.versionName;
                int versioncode = pi.versionCode;
                String versionFormat = getResources().getString(R.string.version);
                // The version resource takes the version name and then the version code; a pattern
                // such as "Version %s (%d)" with "1.2" and 12 gives "Version 1.2 (12)".
                String out= String.format(versionFormat,vername,versioncode);
                versionname.setText(out);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        //set the OnClick listeners
        ll_emDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.url_emdev_web);
                // ACTION_VIEW with the parsed URI lets the system pick the app that opens it;
                // startActivity throws ActivityNotFoundException if no installed app can handle
                // the URI.
                Intent emBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(emBrowserIntent);
            }
        });
        // Same pattern as the row above, using the second URL resource.
        ll_galmeRio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.url_galmerio_web);
                Intent emBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(emBrowserIntent);
            }
        });
        // Same pattern again, using the third URL resource.
        ll_grd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.url_grd_web);
                Intent emBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(emBrowserIntent);
            }
        });
        // The terms_of_use string is parsed as a URI and opened in the same way as the web links.
        ll_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.terms_of_use);
                Intent emBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(emBrowserIntent);
            }
        });

        Log.d(TAG, "onCreate End");
    }

    /**
     * The lifecycle overrides from here on only log, which traces state changes of the screen in
     * logcat.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true tells the framework the item was consumed; any other item falls through
        // to the superclass, which supplies its own return value.
        boolean retval=true;
        int id = item.getItemId();
        Log.d(TAG, "menu selected "+ id);
        // android.R.id.home is the id reported when the user presses the Up arrow enabled in
        // onCreate.
        if (id == android.R.id.home) {
            Log.d(TAG, "menu home");
            finish();  //gets rid of the Info Activity and goes back
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }
}
