package com.dallalin;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Full-screen player built in code. It needs the "videoPath" extra.
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        // ১. VideoPlayer তৈরি করি (XML এর দরকার নেই)
        VideoView videoView = new VideoView(this);
        setContentView(videoView);

        // ২. Intent থেকে ভিডিও পাথ রিসিভ
        String videoPath = getIntent().getStringExtra("videoPath");

        // Only a null extra is rejected. After the toast the activity finishes, so no empty player
        // is left on screen.
        if (videoPath != null) {
            // ৩. ভিডিওর লোকেশন সেট
            videoView.setVideoPath(videoPath);

            // ৪. মিডিয়া কন্ট্রোলার যোগ
            MediaController controller = new MediaController(this);
            videoView.setMediaController(controller);
            controller.setAnchorView(videoView);

            // ৫. ভিডিও চালাতে শুরু করি
            videoView.start();
        } else {
            // ৬. যদি ভিডিওর path ঠিক না থাকে
            Toast.makeText(this,
                          "Video path error", 
                          Toast.LENGTH_SHORT)
                 .show();
            finish();
        }
    }
}
