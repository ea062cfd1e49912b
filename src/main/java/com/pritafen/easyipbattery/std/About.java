/*
 * Shows one of two HTML pages, the declaration or the impressum, chosen by an int extra under
 * ABOUT_TAG. onCreate binds the title and WebView, then passes the index to loadData. loadData
 * sets the matching title and loads the raw resource text returned by readTextFromResource. Both
 * back paths close the activity with the same slide-left animation.
 */
package com.pritafen.easyipbattery.std;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pritafen.easyipbattery.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class About extends Activity {

    public static final String ABOUT_TAG = "about_tag";
    public static final int INDEX_DECLARATION = 0;
    public static final int INDEX_IMPRESSUM = 1;

    private WebView mContent;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        mContent = (WebView) findViewById(R.id.about_content);
        mTitle = (TextView) findViewById(R.id.about_title);
        Intent intent = getIntent();
        // A missing extra falls back to the declaration page; any value other than 0 or 1 leaves
        // both title and page empty.
        int index = intent.getIntExtra(ABOUT_TAG, INDEX_DECLARATION);
        loadData(index);
    }

     /**
      * Copies the resource one byte at a time. On an IOException it returns whatever bytes were
      * read before the failure, decoded with the platform default charset.
      */
     private String readTextFromResource(int resourceID) {
         InputStream raw = getResources().openRawResource(resourceID);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         int i;
         try {
             i = raw.read();
             while (i != -1)
             {
                 stream.write(i);
                 i = raw.read();
             }
             raw.close();
         } catch (IOException e) {
             e.printStackTrace();
         }


         return stream.toString();
     }


    private void loadData(int index) {
        if(index == INDEX_DECLARATION) {
            mTitle.setText(getResources().getString(R.string.declaration));
            // The base URL lets relative references in the HTML resolve to other raw resources.
            mContent.loadDataWithBaseURL("file:///android_res/raw/",readTextFromResource(R.raw.declaration), "text/html", "UTF-8", null);
        } else if(index == INDEX_IMPRESSUM) {
            mTitle.setText(getResources().getString(R.string.impressum));
            mContent.loadDataWithBaseURL("file:///android_res/raw/",readTextFromResource(R.raw.impressum), "text/html", "UTF-8", null);
        }
    }

    public void onBackButtonClick(View view){
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

}
