/*
 * Stand-in for the game engine's player view (Unity). It renders nothing; what the game's Java code
 * hands to the engine's native side is recorded here, so that a run can read it. It holds no
 * anonymous classes: javac would name one UnityPlayer$11, the name of the first commit's class.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Messages sent to engine objects, each as "object.method(arg)". */
    public static final List<String> messages = new ArrayList<>();
    /** Strings set into the engine's input field. */
    public final List<String> inputStrings = new ArrayList<>();
    /** How often the engine was told that the soft input closed, and how often it was dismissed. */
    public int softInputClosed;
    public int softInputDismissed;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * In Unity this is a native call that invokes the method on the named engine object; this stub
     * only records it.
     */
    public static void UnitySendMessage(String object, String method, String arg) {
        messages.add(object + "." + method + "(" + arg + ")");
    }

    /**
     * The keyboard's text on its way to the engine, handled on the UI thread: close dismisses the
     * keyboard instead, and a closed value of 1 tells the engine that the keyboard closed.
     */
    public void reportSoftInputStr(String text, int closed, boolean close) {
        uiHandler.post(new UnityPlayer$11(this, close, text, closed));
    }

    static void access$9900(UnityPlayer player) {
        InputMethodManager imm = (InputMethodManager) player.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(player.getWindowToken(), 0);
        player.softInputDismissed++;
    }

    void nativeSetInputString(String text) {
        inputStrings.add(text);
    }

    void nativeSoftInputClosed() {
        softInputClosed++;
    }

    /** A task for the UI thread. */
    abstract class d implements Runnable {
        d(byte unused) {
        }

        abstract void a();

        @Override
        public final void run() {
            a();
        }
    }
}
