package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view. It holds the engine settings the activity sets
 * before it is created, a surface in place of the engine's GL view, records each message sent to
 * the game's scripts (UnitySendMessage), and reports cold-start steps to the SDK reporter the
 * activity registers, as the engine does. The engine itself does not run here.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity = null;

    public static int enableMTRendering = 0;
    public static int enableColorspaceLinear = 0;
    public static int blitType = 0;
    public static int swappyMode = 0;
    public static int gcMaxTimeSlice = 0;
    public static int blockSize = 0;
    public static int blockCount = 0;
    public static int GCAllInteriorPointers = 0;

    /** One message the game's scripts received: object, method and text. */
    public static class Message {
        public final String object;
        public final String method;
        public final String text;

        Message(String object, String method, String text) {
            this.object = object;
            this.method = method;
            this.text = text;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + text + ")";
        }
    }

    private static final List<Message> mMessages = new ArrayList<Message>();
    private static String mReporterClass = null;
    private static String mReporterMethod = null;

    private final SurfaceView mGlView;

    public UnityPlayer(Context context, String commandLine) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        mGlView = new SurfaceView(context);
        addView(mGlView);
        report("UnityPlayer-NativeRenderFirstFrameStart");
    }

    public static void UnitySendMessage(String object, String method, String text) {
        synchronized (mMessages) {
            mMessages.add(new Message(object, method, text));
        }
        Log.d(TAG, "UnitySendMessage: " + object + "." + method + "(" + text + ")");
    }

    /** The messages the game's scripts received so far, oldest first. */
    public static List<Message> getMessages() {
        synchronized (mMessages) {
            return new ArrayList<Message>(mMessages);
        }
    }

    /** The engine calls className.methodName(String) for each cold-start step it reaches. */
    public static void SetSDKReporter(String className, String methodName) {
        mReporterClass = className;
        mReporterMethod = methodName;
    }

    private static void report(String step) {
        if (mReporterClass == null) {
            return;
        }
        try {
            Method m = Class.forName(mReporterClass).getMethod(mReporterMethod, String.class);
            m.invoke(null, step);
        } catch (Throwable e) {
            Log.w(TAG, "report " + step + ", Throwable: " + e.toString());
        }
    }

    public void resume() {
        report("UnityPlayer-NativeRenderFirstFrameEnd");
    }

    public void pause() {
    }

    public void destroy() {
        currentActivity = null;
    }
}
