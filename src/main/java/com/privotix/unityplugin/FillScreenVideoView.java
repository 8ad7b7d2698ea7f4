/*
 * A VideoView that reads the source's own width and height from its metadata before passing the
 * source to the base class. onMeasure then scales the view to keep the video's aspect ratio while
 * covering the whole measured area, so the overflowing side extends beyond the view's bounds. If
 * metadata cannot be read, the previous dimensions stay in place.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class FillScreenVideoView extends VideoView {

    public FillScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FillScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FillScreenVideoView(Context context) {
        super(context);
    }

    @Override
    public void setVideoURI(Uri uri) {
        try (MediaMetadataRetriever retr = new MediaMetadataRetriever()) {
            retr.setDataSource(getContext(), uri);

            // parseInt throws if a key is missing and returns null; the catch then keeps the
            // earlier sizes, or 0 for a new view.
            mVideoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        } catch (Exception e) {
            if (Utile.isDebug()) {
                Log.e("FillScreenVideoView", "setVideoURI, close MediaMetadataRetriever Exception:" + e.toString());
            }
        }

        // The base class gets the source whether or not the metadata read succeeded.
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoPath(String path) {
        try (MediaMetadataRetriever retr = new MediaMetadataRetriever()) {
            retr.setDataSource(path);

            mVideoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        } catch (Exception e) {
            if (Utile.isDebug()) {
                Log.e("FillScreenVideoView", "setVideoPath, close MediaMetadataRetriever Exception:" + e.toString());
            }
        }

        super.setVideoPath(path);
    }

    // 按视频宽高比放大，使视频铺满整个视图
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For EXACTLY and AT_MOST specs getDefaultSize returns the spec size; only an UNSPECIFIED
        // spec uses the video's size.
        int videoWidth = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int videoHeight = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // Zero sizes skip scaling, leaving the plain measured size.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Compares aspect ratios by cross-multiplying. A 1920x1080 video in a 1000x1000 area
            // gives 1920000 > 1080000, so the width becomes 1920*1000/1080 = 1777 and the height
            // stays 1000.
            if (mVideoWidth * videoHeight > videoWidth * mVideoHeight) {
                videoWidth = mVideoWidth * videoHeight / mVideoHeight;
            } else if (mVideoWidth * videoHeight < videoWidth * mVideoHeight) {
                // A 1080x1920 video in 1000x1000 gives a height of 1920*1000/1080 = 1777.
                videoHeight = mVideoHeight * videoWidth / mVideoWidth;
            }
        }
        setMeasuredDimension(videoWidth, videoHeight);
    }

    private int mVideoWidth;
    private int mVideoHeight;
}
