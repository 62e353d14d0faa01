/*
 * Receives a URI launch and forwards its query string to AppActivity as the SchemeURL extra, then
 * finishes so it does not stay in the back stack; for example, a URI ending in "?a=1&b=2" yields
 * "a=1&b=2".
 */
package com.norvitor.bgppl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SchemeActivity extends Activity
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i("Aquarium", "Scheme Activity onCreate");
        super.onCreate(savedInstanceState);

        Uri cUri = getIntent().getData();
        String cStrURL = cUri.getQuery();

        Log.i("Aquarium", "query: " + cStrURL);

        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("SchemeURL", cStrURL);
        startActivity(intent);

        finish();
    }
}
