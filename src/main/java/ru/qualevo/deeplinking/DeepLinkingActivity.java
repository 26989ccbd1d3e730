/*
 * Records the launching intent's URI as the deep-link URL, then starts the main activity in a new
 * task and finishes itself.
 */
package ru.qualevo.deeplinking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkingActivity extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> main = null;
        try {
            // Uses the downloader activity when its class exists, otherwise the Unity player; if
            // neither exists, creation fails.
            main = Class.forName("ru.qualevo.obbdownloader.DownloaderActivity");
        } catch (ClassNotFoundException e) {
            try {
                main = Class.forName("com.unity3d.player.UnityPlayerActivity");
            } catch (ClassNotFoundException e2) {
                throw new RuntimeException(e2);
            }
        }
        // Clearing first keeps an earlier launch's URL from surviving a launch without data.
        DeepLinking.ClearDeepLinkingURL();
        Uri data = getIntent().getData();
        if (data != null) {
            DeepLinking.SetDeepLinkingURL(data.toString());
        }
        Intent i = new Intent(getApplicationContext(),main);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
