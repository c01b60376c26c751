/*
 * Wraps one Android EditText that native game code creates, places, shows and reads, and passes
 * its edits, editor actions and keyboard changes back through native methods. The constructor
 * blocks its caller until setup posted to gameHandler has run; most later public calls post their
 * work there and return at once. Each edit is snapshotted in beforeTextChanged, sent to native in
 * onTextChanged (which waits up to half a second for a verdict), and reverted in afterTextChanged
 * if rejected or too long. Native calls are queued to the game thread through runOnGameThread, and
 * isTextInputShown is static, shared by every instance.
 */
package com.minelor.engine.utils.input;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.minelor.engine.utils.view.MyRelativeLayout;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 控件的创建在系统主线程中运行
 */
public class TextInput implements TextView.OnEditorActionListener,
        MyRelativeLayout.IMEBackKeyListener,
        GameActivity.SoftKeyboardEventListener,
        TextWatcher {

    private static final boolean DEBUG = false;
    private static final String TAG = "TextInput_Java";

    /**
     * Set by show and cleared by hide or release of any instance; the TextWatcher callbacks
     * forward edits to native only while it is true.
     */
    private static boolean isTextInputShown = false;

    /**
     * Fetched in the constructor, before any UI-thread work posted by that constructor uses it.
     */
    private InputMethodManager imeManager = null;

    private EditText inputTextEdit = null;
    /**
     * Box in pixels, filled by saveDisplayPosition and moved by setPos; show is the only place it
     * is applied to the view.
     */
    private Rect inputBoxSize = new Rect();

    private String mInputName = null;

    /**
     * Changed only by the keyboard callbacks; showKeyboard and hideKeyboard drop a request that
     * matches the state recorded here.
     */
    private boolean isKeyboardShown = false;

    /**
     * Snapshot of the whole text taken before each forwarded edit and put back when
     * afterTextChanged reverts that edit.
     */
    private String originalContent = null;
    private volatile boolean allowChangeContent = true;//jni返回值，不一定从主线程修改
    private boolean isRevertingContent = false;//只在主线程中读写，无需同步
    /**
     * Enforced only by reverting an edit after it happens, not by an input filter; setMaxLength
     * stores it without checks.
     */
    private int maxContentLength = 0;

    public TextInput(final String inputName, final String type,
                     final String keyboardType, final String content,
                     final int x,
                     final int y,
                     final int w,
                     final int h,
                     final boolean enable,
                     final int alpha, final int fontsize, final int fontcolor) {
        if (imeManager == null) {
            imeManager = (InputMethodManager) GameActivity.gameActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // The Boolean result only signals completion; get() returns once initInput has run on
        // gameHandler's thread.
        FutureTask<Boolean> initTask = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                initInput(inputName, type, keyboardType, content, x, y, w, h, enable, alpha, fontsize, fontcolor);
            }
        }, true);
        try {
            GameActivity.gameHandler.post(initTask);
            initTask.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static void init() {
        initJNI();
    }

    public static void purge() {
        // Queued on the game thread so releaseJNI runs after native calls already queued there.
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
    }

    private void initInput(String inputName, String type, final String keyboardType, String content, int x, int y, int w,
                           int h, boolean enable, int alpha, int fontsize, int fontcolor) {
        mInputName = inputName;
        // Only the type string "TextView" gives a multi-line field; any other value gives a single
        // line. Both type and content are dereferenced, so neither may be null.
        boolean isMultiLine = false;
        if (type.equals("TextView")) {
            isMultiLine = true;//多行输入
        }
        // 记录显示位置
        saveDisplayPosition(x, y, w, h);
        // 初始化输入控件
        if (inputTextEdit == null) {
            inputTextEdit = new EditText(GameActivity.gameActivity);
            // Each instance adds its own EditText to the game layout; release removes it.
            GameActivity.gameActivity.getGameLayout().addView(inputTextEdit);
        }
        // moveToPosition casts the layout params to RelativeLayout.LayoutParams, which the game
        // layout supplied when addView ran.
        hideTemporarily();//暂时隐藏，确保后续操作不影响
        if (isMultiLine) {//多行
            inputTextEdit.setGravity(Gravity.START | Gravity.TOP);
        } else {
            inputTextEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            inputTextEdit.setSingleLine();
        }
        inputTextEdit.setPadding(0, 0, 0, 0);
        inputTextEdit.setEnabled(enable);
        inputTextEdit.setText(content);
        inputTextEdit.setSelection(content.length());//将光标移到文本的末尾
        // Negative size, color or alpha leaves the EditText's default for that setting.
        setFontSize(fontsize);
        setFontColor(fontcolor);
        setBackgroundAlpha(alpha);
        setImeAction(keyboardType);
        setKeyboardType(keyboardType, isMultiLine);

        // Registered last, so the setText above reaches neither the TextWatcher nor native.
        setupEventListeners();
    }

    private void saveDisplayPosition(int x, int y, int w, int h) {
        // A w of 0 or less falls back to the screen width, already in pixels; only a given w is
        // scaled.
        if (w <= 0) {
            w = DeviceInfo.getScreenWidth();
        } else {
            w *= DeviceInfo.getWidthScale();
        }
        if (h <= 0) {
            h = 80;//默认高度为80
        }
        // Compound assignment truncates the float product. With a height scale of 1.5, the default
        // h of 80 becomes 120.
        h *= DeviceInfo.getHeightScale();
        x *= DeviceInfo.getWidthScale();
        y *= DeviceInfo.getHeightScale();
        // With width scale 2.0 and height scale 1.5, x=100, y=50, w=200, h=0 become w=400, h=120,
        // x=200, y=75, giving the box (200, 75, 600, 195).
        inputBoxSize.set(x, y, x + w, y + h);
    }

    private void moveToPosition(int x, int y, int w, int h) {
        // Width and height go into the layout params and x and y become margins from the layout's
        // top-left corner.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) inputTextEdit.getLayoutParams();
        DebugUtil.LogInfo(TAG, String.format("moveTo %d %d %d %d", x, y, w, h));
        lp.width = w;
        lp.height = h;
        lp.leftMargin = x;
        lp.topMargin = y;
        inputTextEdit.setLayoutParams(lp);
    }

    private void hideTemporarily() {
        // Visibility and focus are left as they are, so a focused field keeps taking input while
        // it has no size on screen.
        moveToPosition(0, 0, 0, 0);//移动到左上角，大小置零
        inputTextEdit.setCursorVisible(false);
    }

    /**
     * Prefers uGLThread, then mGLView; when the activity or both are null the Runnable is dropped
     * and never runs.
     */
    private static void runOnGameThread(Runnable r) {
        if (GameActivity.gameActivity != null) {
            if (GameActivity.gameActivity.uGLThread != null) {
                GameActivity.gameActivity.uGLThread.queueEvent(r);
            } else if (GameActivity.gameActivity.mGLView != null) {
                GameActivity.gameActivity.mGLView.queueEvent(r);
            }
        }
    }

    private void setImeAction(String keyboardType) {
        // Chat gets a Send action, which onEditorAction forwards to jniSendMessage; every other
        // type gets Done, which hides the keyboard.
        if (keyboardType != null && keyboardType.equals("UIKeyboardTypeChat")) {
            inputTextEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        } else {
            inputTextEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);//关闭全屏编辑
        }

    }

    private void setBackgroundAlpha(int alpha) {
        if (alpha >= 0) {
            // An alpha of 128 gives 0x80FFFFFF, a half-transparent white background.
            int color = alpha << 24 | 0x00FFFFFF;
            inputTextEdit.setBackgroundColor(color);
        }
    }

    private void setFontSize(int fontsize) {
        if (fontsize >= 0) {
            // A fontsize of 20 with height scale 1.5 gives 30 pixels.
            int size = (int) (fontsize * DeviceInfo.getHeightScale());//按高度比例缩放
            inputTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private void setFontColor(int fontcolor) {
        if (fontcolor >= 0) {
            // The top byte is forced to 0xFF, so 0x336699 becomes the opaque color 0xFF336699.
            int color = 0xFF000000 | fontcolor;
            inputTextEdit.setTextColor(color);
        }
    }

    private void setKeyboardType(String keyboardType, boolean isMultiLine) {
        // An empty or unlisted name keeps plain text.
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (keyboardType != null && keyboardType.length() >= 1) {
            if (keyboardType.equals("ASCIICapable")) {
                inputType = InputType.TYPE_CLASS_TEXT;
            } else if (keyboardType.equals("NumbersAndPunctuation")) {
                inputType = InputType.TYPE_CLASS_NUMBER;
            } else if (keyboardType.equals("URL")) {
                // Both number names map to the number class, and Chat and NamePhonePad map to
                // plain text; Chat differs only in its IME action.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            } else if (keyboardType.equals("NumberPad")) {
                inputType = InputType.TYPE_CLASS_NUMBER;
            } else if (keyboardType.equals("PhonePad")) {
                inputType = InputType.TYPE_CLASS_PHONE;
            } else if (keyboardType.equals("NamePhonePad")) {
                inputType = InputType.TYPE_CLASS_TEXT;
            } else if (keyboardType.equals("EmailAddress")) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            } else if (keyboardType.equals("Password")) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else if (keyboardType.equals("UIKeyboardTypeChat")) {
                inputType = InputType.TYPE_CLASS_TEXT;
            }
        }
        if (isMultiLine) {
            // Added on top of any variation, so "Password" on a multi-line field becomes text,
            // password and multi-line together.
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        inputTextEdit.setInputType(inputType);
    }

    private void setupEventListeners() {
        // All four registrations are undone by clearEventListeners when release runs.
        inputTextEdit.setOnEditorActionListener(this);
        inputTextEdit.addTextChangedListener(this);
        GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(this);
        GameActivity.gameActivity.RegisterSoftkeyboardEventListener(this);
    }

    private void clearEventListeners() {
        inputTextEdit.setOnEditorActionListener(null);
        inputTextEdit.removeTextChangedListener(this);
        GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(null);
        GameActivity.gameActivity.UnregisterSoftkeyboardEventListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done and Send are consumed by returning true; any other action id returns false so the
        // EditText's default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.imeManager.hideSoftInputFromWindow(this.inputTextEdit.getWindowToken(),
                    0);
        } else if (actionId == EditorInfo.IME_ACTION_SEND) {
            runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    jniSendMessage();
                }
            });
        } else {
            return false;
        }
        return true;
    }

    // IMEBackKeyListener
    @Override
    public void onIMEBackKeyPressed() {
        // Native hears about the hidden keyboard only through onKeyboardHide, not from here.
        this.imeManager.hideSoftInputFromWindow(this.inputTextEdit.getWindowToken(),
                0);
    }

    public String getInputName() {
        return mInputName;
    }

    public void show() {
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads inputBoxSize when the posted task runs, so a setPos posted earlier on the
                // same handler is already applied.
                moveToPosition(inputBoxSize.left, inputBoxSize.top, inputBoxSize.width(), inputBoxSize.height());
                inputTextEdit.setVisibility(View.VISIBLE);
                inputTextEdit.requestFocus();
                inputTextEdit.setCursorVisible(true);
                isTextInputShown = true;
            }
        });
    }

    public static boolean isVisible() {
        // True after any instance's show has run and until some instance's hide or release runs.
        return isTextInputShown;
    }

    public void hide() {
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                inputTextEdit.clearFocus();
                inputTextEdit.setVisibility(View.INVISIBLE);
                moveToPosition(0, 0, 0, 0);
                isTextInputShown = false;
            }

        });

    }

    public void showKeyboard() {
        // isKeyboardShown is read on the caller's thread before posting; it changes only when the
        // keyboard callbacks arrive.
        if (isKeyboardShown) {
            return;
        }

        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                inputTextEdit.requestFocus();
                // showSoftInput is delayed 10 ms so it runs in a later message-queue pass than the
                // focus request.
                inputTextEdit.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        imeManager.showSoftInput(inputTextEdit, 0);//唤出软键盘
                    }
                }, 10);
            }
        });
    }

    public void hideKeyboard() {
        if (!isKeyboardShown) {
            return;
        }

        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                imeManager.hideSoftInputFromWindow(inputTextEdit.getWindowToken(), 0);
            }
        });
    }

    public void setPos(int x, int y) {
        // Scaled on the caller's thread; offsetTo keeps the box size, and the new place shows only
        // at the next show. With width scale 2.0, x=10 becomes 20.
        final int newX = (int) (x * DeviceInfo.getWidthScale());
        final int newY = (int) (y * DeviceInfo.getHeightScale());
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                inputBoxSize.offsetTo(newX, newY);
            }
        });

    }

    public void setMaxLength(int len) {
        maxContentLength = len;
    }

    public byte[] getText() {
        // Read straight from the caller's thread without posting; getBytes uses the platform
        // default charset, which is UTF-8 on Android.
        String result = inputTextEdit.getText().toString();
        byte[] bs = null;
        try {
            bs = result.getBytes();
        } catch (Exception e) {
        }
        return bs;
    }

    public void addText(final byte[] text) {
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decoded with the default charset; while an input is shown, the change passes
                // through the TextWatcher, so native may veto it and the length limit applies.
                inputTextEdit.append(new String(text));
            }
        });
    }

    public void setText(final byte[] text) {
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same as addText: a shown field forwards this replacement to native and may
                // revert it.
                String content = new String(text);
                inputTextEdit.setText(content);
                inputTextEdit.setSelection(content.length());
            }
        });
    }

    public static void copyStr(String inputName) {
    }

    public void release() {
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners go first so removing the view sends no further callbacks from this
                // instance to native.
                clearEventListeners();
                GameActivity.gameActivity.getGameLayout().removeView(inputTextEdit);
                isTextInputShown = false;
            }
        });
    }

    public int getBoundsWidth() {
        // These report the whole screen size, not the input box.
        return DeviceInfo.getScreenWidth();
    }

    public int getBoundsHeight() {
        return DeviceInfo.getScreenHeight();
    }

    // SoftKeyboardEventListener
    @Override
    public void onKeyboardShow(final int keyboardHeight) {
        isKeyboardShown = true;

        // Keeps the field focused but zero-sized while the keyboard is up, so keystrokes still
        // arrive and native is given the keyboard height.
        hideTemporarily();//尽快隐藏输入框

        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                jniNotifyKeyboardShown(0, keyboardHeight);
            }
        });
    }

    @Override
    public void onKeyboardHide() {
        // Reacts only after a recorded show, so native gets one hidden notice for each shown
        // notice.
        if (isKeyboardShown) {
            isKeyboardShown = false;
            runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    jniNotifyKeyboardHidden();
                }
            });
            // 恢复沉浸式全屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                GameActivity.gameActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        }
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Skipped while reverting, so the restore itself cannot overwrite the snapshot it is
        // putting back.
        if (isTextInputShown && !isRevertingContent) {
            originalContent = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isTextInputShown && !isRevertingContent) {
            //为了删除事件的统一性使用一个回退作为删除提交，否则是空白
            nativeOnTextChanged(count == 0 ? "\b" : s.toString().substring(start),
                    start, count);
        }
    }

    private void nativeOnTextChanged(final String str, final int position,
                                     final int range) {
        FutureTask<Boolean> textChanged = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                // Written on the game thread and read on the UI thread in afterTextChanged, hence
                // the volatile field.
                allowChangeContent = jniChangeCharacter(str, position, range);
            }
        }, true);
        runOnGameThread(textChanged);
        try {
            // Blocks the text callback until the game thread has stored the native verdict, so
            // afterTextChanged reads allowChangeContent for this edit and not a stale one. A game
            // thread that is missing or busy (it may itself wait on this thread) gets half a
            // second; then the edit stands and the verdict is no longer asked for.
            textChanged.get(500, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(false) keeps a task that has not started from running later; one already
            // running is left to finish and may still write its verdict.
            textChanged.cancel(false);
            allowChangeContent = true;
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or failure the verdict keeps whatever value it already had.
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isRevertingContent) {
            return;
        }
        // Restores the snapshot from beforeTextChanged when native rejects the edit or the length
        // limit is exceeded. A limit of 0 or less means no limit. Only an edit made while an input
        // is shown has a snapshot and a verdict of its own.
        if (isTextInputShown && (!allowChangeContent
                || (maxContentLength > 0 && s.length() > maxContentLength))) {
            // revert content
            isRevertingContent = true;
            // clear and append fire the TextWatcher again; the flag makes those nested callbacks
            // skip the snapshot and the forwarding to native, and the early return above skips
            // this method for them.
            s.clear();
            s.append(originalContent);
            isRevertingContent = false;
        }

        // Queued for every edit that is not part of a revert, including edits made while no input
        // is shown and edits that were just reverted.
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                jniDidChange();
            }
        });
    }

    private static native void initJNI();

    /**
     * Returns native's verdict on one edit; false makes afterTextChanged restore the snapshot.
     */
    private native boolean jniChangeCharacter(String str, int position,
                                              int range);

    private native void jniSendMessage();

    private native void jniDidChange();

    private native void jniNotifyKeyboardShown(int direction, int keyboardHeight);

    private native void jniNotifyKeyboardHidden();

    private static native void releaseJNI();
}
