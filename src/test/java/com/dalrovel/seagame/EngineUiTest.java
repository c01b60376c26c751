package com.dalrovel.seagame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.minelor.engine.GameActivity;
import com.minelor.engine.stub.EngineCalls;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.input.TextInput;
import com.minelor.engine.utils.system.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Text input, clipboard, web view, open URL / mail, photos, language.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineUiTest {

	private CustomGameActivity activity;

	@Before
	public void start() {
		activity = Game.launch(true).get();
		Game.frame();
		EngineCalls.take();
	}

	// --- text input ---

	@Test
	public void textInputShowsScaledAndTypingReachesEngine() throws Exception {
		TextInput input = newInput("TextField", "", "hi");
		input.show();
		Game.idle();
		EditText edit = edit();
		assertEquals(scaled(100, 200, 300, 60), box(edit));
		type(() -> edit.append("a"));
		assertEquals("TextInput.jniChangeCharacter(a, 2, 1)\nTextInput.jniDidChange()\n", EngineCalls.take());
		assertEquals("hia", new String(input.getText()));
	}

	@Test
	public void boxWithoutWidthIsTheScreenWide() throws Exception {
		onGameThread(() -> new TextInput("name", "TextField", "", "", 100, 200, 0, 60, true, 128, 20, 0x336699)).show();
		Game.idle();
		assertEquals(DeviceInfo.getScreenWidth(), edit().getLayoutParams().width);
	}

	@Test
	public void typingPastMaxLengthRevertsAndDeleteSendsBackspace() throws Exception {
		TextInput input = newInput("TextField", "", "hi");
		input.setMaxLength(3);
		input.show();
		Game.idle();
		EditText edit = edit();
		type(() -> edit.append("c"));
		type(() -> edit.append("d"));
		assertEquals("hic", edit.getText().toString());
		type(() -> edit.getText().delete(0, 1));
		assertEquals("TextInput.jniChangeCharacter(c, 2, 1)\nTextInput.jniDidChange()\n"
				+ "TextInput.jniChangeCharacter(d, 3, 1)\nTextInput.jniDidChange()\n"
				+ "TextInput.jniChangeCharacter(\b, 0, 0)\nTextInput.jniDidChange()\n", EngineCalls.take());
		assertEquals("ic", edit.getText().toString());
		input.hide();
		input.setText("toolong".getBytes()); // the engine's own text, while no input is shown
		Game.idle();
		assertEquals("toolong", edit.getText().toString());
	}

	@Test
	public void typingWhileTheGameThreadIsBusyDoesNotFreeze() throws Exception {
		TextInput input = newInput("TextField", "", "hi");
		input.show();
		Game.idle();
		Thread main = Thread.currentThread();
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(10000);
				main.interrupt();
			} catch (InterruptedException e) {
			}
		});
		watchdog.start();
		long start = System.currentTimeMillis();
		edit().append("a"); // no frame runs meanwhile: the game thread is busy
		watchdog.interrupt();
		Thread.interrupted();
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals("hia", new String(input.getText()));
	}

	@Test
	public void keyboardTypeSetsInputTypeAndAction() throws Exception {
		newInput("TextField", "UIKeyboardTypeChat", "");
		assertEquals(InputType.TYPE_CLASS_TEXT, edit().getInputType());
		assertEquals(EditorInfo.IME_ACTION_SEND, edit().getImeOptions() & EditorInfo.IME_MASK_ACTION);
		newInput("TextView", "NumberPad", "");
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE, edit().getInputType());
		assertEquals(EditorInfo.IME_ACTION_DONE, edit().getImeOptions() & EditorInfo.IME_MASK_ACTION);
		newInput("TextField", "Password", "");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit().getInputType());
	}

	@Test
	public void sendReachesEngineDoneAndImeBackHideKeyboard() throws Exception {
		TextInput input = newInput("TextField", "UIKeyboardTypeChat", "");
		input.show();
		EditText edit = edit();
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Game.frame();
		assertEquals("TextInput.jniSendMessage()\n", EngineCalls.take());
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.showKeyboard();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		input.showKeyboard();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void keyboardShownAndHiddenReachEngineWithHeight() throws Exception {
		newInput("TextField", "", "");
		int height = ShadowDisplay.getDefaultDisplay().getHeight();
		resizeWindow(height - 300);
		Game.frame();
		assertEquals("TextInput.jniNotifyKeyboardShown(0, 300)\n", EngineCalls.take());
		assertEquals(0, edit().getLayoutParams().height);
		resizeWindow(height);
		Game.frame();
		assertEquals("TextInput.jniNotifyKeyboardHidden()\n", EngineCalls.take());
	}

	@Test
	public void boxCommandsActOnTheView() throws Exception {
		TextInput input = newInput("TextField", "", "");
		EditText edit = edit();
		input.setPos(10, 20);
		input.show();
		Game.idle();
		assertEquals(scaled(10, 20, 300, 60), box(edit));
		input.hide();
		Game.idle();
		assertFalse(TextInput.isVisible());
		assertEquals("0,0,0,0", box(edit));
		input.show();
		Game.idle();
		assertTrue(TextInput.isVisible());
		assertEquals(View.VISIBLE, edit.getVisibility());
		type(() -> {
			input.setText("añb".getBytes());
			input.addText("c".getBytes());
			Game.idle();
		});
		assertArrayEquals("añbc".getBytes(), input.getText());
		input.release();
		Game.idle();
		assertEquals(-1, activity.getGameLayout().indexOfChild(edit));
	}

	// --- clipboard ---

	@Test
	public void clipboardRoundTrips() {
		CommonUtils.CopyStringToPastBoard("invite code 42");
		Game.idle();
		assertEquals("invite code 42", CommonUtils.getCopyStringToPastBoard());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("chat", new SpannableString("styled"))); // from another app
		assertEquals("styled", CommonUtils.getCopyStringToPastBoard());
	}

	// --- web view ---

	@Test
	public void webViewShowsAndFollowedLinkReachesEngine() throws Exception {
		onGameThread(() -> CommonUtils.createWebview("<a href='http://example.com/x'>x</a>", 10, 20, 300, 200));
		WebView web = (WebView) lastChild();
		ShadowWebView shadow = shadowOf(web);
		assertEquals("<a href='http://example.com/x'>x</a>", shadow.getLastLoadDataWithBaseURL().data);
		assertEquals(scaled(10, 20, 300, 200), box(web));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/x"));
		Game.frame();
		assertEquals("CommonUtils.callLuaHandleWebViewURL(http://example.com/x)\n", EngineCalls.take());
		noWebViewCallYet();
		onGameThread(() -> { CommonUtils.hideWebview(true); return null; });
		assertEquals(View.INVISIBLE, web.getVisibility());
		noWebViewCallYet();
		onGameThread(() -> { CommonUtils.moveWebview(30, 40); return null; });
		assertEquals(scaled(30, 40, 300, 200), box(web));
		noWebViewCallYet();
		onGameThread(() -> { CommonUtils.destroyWebview(); return null; });
		assertEquals(-1, activity.getGameLayout().indexOfChild(web));
	}

	// --- open URL, send mail ---

	@Test
	public void openUrlAndSendMailStartChoosers() {
		CommonUtils.openURL("www.example.com/news");
		Game.idle();
		Intent view = chosen(shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/news", view.getDataString());
		CommonUtils.sendMail("help@example.com", "Bug", "It broke");
		Intent mail = chosen(shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void marketUrlGoesToMarketAppElseToWebStore() {
		String market = "market://details?id=com.dalrovel.seagame";
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), app("android", "Chooser"));
		CommonUtils.openURL(market);
		Game.idle();
		assertEquals("http://play.google.com/store/apps/details?id=com.dalrovel.seagame",
				chosen(shadowOf(activity).getNextStartedActivity()).getDataString());
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), app("com.android.vending", "Market"));
		CommonUtils.openURL(market);
		Game.idle();
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// --- photos ---

	@Test
	public void pickedPhotoIsSavedScaledAndReachesEngine() throws Exception {
		CommonUtils.LocalPhoto();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/* 70000", pick.intent.getAction() + " " + pick.intent.getType() + " " + pick.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image(300, 150, Bitmap.CompressFormat.PNG)));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		File saved = new File(DeviceInfo.getDocPath(), "my.png");
		assertSize(saved, 1024, 512);
		Game.frame();
		assertEquals("CommonUtils.onLocalPhotoJNI(" + saved.getPath() + ")\n", EngineCalls.take());
	}

	@Test
	public void takePhotoAsksForCameraThenSavesUprightPhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		CommonUtils.TakePhoto();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
				new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent camera = started.intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 70001", camera.getAction() + " " + started.requestCode);
		File saved = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(saved.toPath(), image(200, 100, Bitmap.CompressFormat.JPEG));
		ExifInterface exif = new ExifInterface(saved.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertSize(saved, 512, 1024);
		Game.frame();
		assertEquals("CommonUtils.onTakePhotoJNI(" + saved.getPath() + ")\n", EngineCalls.take());
	}

	// --- language ---

	@Test
	public void setLocaleStoresIosCode() {
		CommonUtils.setLocale("zh_TW");
		assertEquals("zh-Hant", DataUtils.getGameSetLanguageCode());
		CommonUtils.setLocale("pt_BR");
		assertEquals("pt-BR", DataUtils.getGameSetLanguageCode());
	}

	// --- helpers ---

	/** The system media provider: Intent asks it to scan a camera's file:// output (targetSdk 28). */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static <T> T onGameThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		long deadline = System.currentTimeMillis() + 10000;
		while (!task.isDone() && System.currentTimeMillis() < deadline) {
			Game.idle();
			Thread.yield();
		}
		Game.idle();
		return task.get(1, TimeUnit.SECONDS);
	}

	/** The flag the web view calls wait on, as it stands before any web view or alert was shown. */
	private static void noWebViewCallYet() throws Exception {
		Field done = CommonUtils.class.getDeclaredField("isMainThreadFinished");
		done.setAccessible(true);
		done.setBoolean(null, false);
	}

	private static TextInput newInput(String type, String keyboard, String content) throws Exception {
		return onGameThread(() -> new TextInput("name", type, keyboard, content, 100, 200, 300, 60, true, 128, 20, 0x336699));
	}

	/** Runs an edit on the main thread while the game thread runs frames; then one more frame. */
	private static void type(Runnable edit) throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		Thread game = new Thread(() -> {
			while (!done.get()) {
				GameActivity.CallThreadOnGLThread();
				Thread.yield();
			}
		});
		game.start();
		edit.run();
		done.set(true);
		game.join();
		Game.frame();
	}

	/** The window's visible frame shrinks by the keyboard (Robolectric takes it from the display). */
	private void resizeWindow(int visibleHeight) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
		activity.getWindow().getDecorView().requestLayout();
		Game.idle();
	}

	private static String box(View view) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height;
	}

	/** Stage units to screen pixels, as the engine's widgets place themselves. */
	private static String scaled(int x, int y, int w, int h) {
		float ws = DeviceInfo.getWidthScale(), hs = DeviceInfo.getHeightScale();
		return (int) (x * ws) + "," + (int) (y * hs) + "," + (int) (w * ws) + "," + (int) (h * hs);
	}

	private View lastChild() {
		ViewGroup layout = activity.getGameLayout();
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	private EditText edit() {
		return (EditText) lastChild();
	}

	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static ResolveInfo app(String pkg, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = name;
		return info;
	}

	private static byte[] image(int w, int h, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		return out.toByteArray();
	}

	private static void assertSize(File file, int w, int h) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(0xFFD8, (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff));
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertNotNull(bitmap);
		assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
