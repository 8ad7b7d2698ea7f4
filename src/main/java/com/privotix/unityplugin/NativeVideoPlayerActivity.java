/*
 * Builds its view in code: a black frame with the video filling it and a hidden skip button in the
 * top end corner. The extras give the orientation, the video URI, the skip delay and the Unity
 * callback names; a missing string extra becomes empty and a missing number 0. Completion, a
 * playback error, the skip button and back, once the button shows, all go to end, which sends one
 * message to Unity and finishes the activity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

/**
 * Plays videoPath full screen in the given orientation. After skipTime seconds a skip control
 * shows (skipText as its word). The game's callbackObjectName object gets completeCallbackFunc
 * when the video ends, closeCallbackFunc when the player skips it or it can't play.
 */
public class NativeVideoPlayerActivity extends Activity {
    private String mCallbackObjectName = "";
    private String mCompleteCallbackFunc = "";
    private String mCloseCallbackFunc = "";
    private boolean mIsFinished = false;
    private VideoView mVideoView = null;
    private Button mSkipButton = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The orientation arrives as a string; missing or unparsable text gives 0, the platform's
        // landscape value.
        setRequestedOrientation(parseInt(extras.getString("screenOrientation"), 0));
        mCallbackObjectName = extras.getString("callbackObjectName", "");
        mCompleteCallbackFunc = extras.getString("completeCallbackFunc", "");
        mCloseCallbackFunc = extras.getString("closeCallbackFunc", "");
        String skipText = extras.getString("skipText", "");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mSkipButton = new Button(this);
        // A null or empty skipText falls back to Skip.
        mSkipButton.setText((skipText == null || skipText.isEmpty()) ? "Skip" : skipText);
        mSkipButton.setTextColor(Color.WHITE);
        mSkipButton.setBackgroundColor(0xAA333333);
        mSkipButton.setVisibility(View.GONE);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end(mCloseCallbackFunc);
            }
        });
        root.addView(mSkipButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                end(mCompleteCallbackFunc);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so the player does not also fire the
                // completion listener and send the complete callback.
                end(mCloseCallbackFunc);
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(extras.getString("videoPath", "")));
        mVideoView.start();

        // Reveals the skip button after skipTime seconds: "5" waits 5000 ms, while a negative or
        // unparsable value shows it with no delay.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSkipButton.setVisibility(View.VISIBLE);
            }
        }, Math.max(parseInt(extras.getString("skipTime"), 0), 0) * 1000L);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the skip button shows, and super is not called, so back alone
        // never closes the player early.
        if (mSkipButton.getVisibility() == View.VISIBLE) {
            end(mCloseCallbackFunc);
        }
    }

    private void end(String callbackFunc) {
        // Completion, error, skip and back can all arrive; only the first one reports and
        // finishes.
        if (mIsFinished) {
            return;
        }
        mIsFinished = true;
        // Drops the pending skip reveal so it cannot touch a finished activity.
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        UnityPlayer.UnitySendMessage(mCallbackObjectName, callbackFunc, "");
        finish();
    }

    /**
     * Returns defValue for null or non-numeric text.
     */
    private static int parseInt(String value, int defValue) {
        try {
            return Integer.parseInt(value);
        } catch (Throwable e) {
            return defValue;
        }
    }
}
