/*
 * Robolectric tests that start Box13Activity from the package's launch intent and check what it
 * does on the main looper's clock: the page flipper, the looping music, the dialogs behind the
 * buttons, the points spent through UUAppConnect and the exit on back. Helpers read the points
 * balance from the "uucun_adsdk" preferences, move the paused looper's clock on, match
 * UUAppConnect log lines and reach the private player by reflection. Tests set points before
 * launch when the activity must read them at start.
 */
package com.ralvavo.Box13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class Box13ActivityTest {

	/**
	 * Without media info, Robolectric's player rejects the data source; the zero preparation delay
	 * lets prepare finish at once.
	 */
	@Before
	public void setUp() {
		// The bgm2 track is one second long to Robolectric's player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Builds the activity that the launcher's intent names, as the launcher does. */
	private static Box13Activity launch() {
		// If the manifest names no launcher activity this is null, and the next line fails with a
		// NullPointerException.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralvavo.Box13");
		assertEquals(Box13Activity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and makes the window visible, so the
		// first posted tasks are already queued.
		return Robolectric.buildActivity(Box13Activity.class, intent).setup().get();
	}

	/** The stand-in SDK's balance; no code outside the tests sets it. */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("uucun_adsdk", 0);
	}

	private static int points() {
		// The default of -1 tells an unset key apart from a balance of 0, which is UUAppConnect's
		// own default.
		return prefs().getInt("points", -1);
	}

	private static void setPoints(int points) {
		// commit writes at once, so an activity built or clicked right after reads the new value.
		prefs().edit().putInt("points", points).commit();
	}

	private static void idle(int seconds) {
		// Runs every main-looper task due within the given time, in the order it falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean logged(String msg) {
		// Messages must match exactly, not merely contain the text.
		return ShadowLog.getLogsForTag("UUAppConnect").stream().anyMatch(log -> log.msg.equals(msg));
	}

	private static MediaPlayer player(Box13Activity activity) throws Exception {
		// Throws NoSuchFieldException if the field is renamed.
		Field field = Box13Activity.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity);
	}

	/** Clicks the view and answers the message of the new dialog that it opens. */
	private static String clickForMessage(Box13Activity activity, int id) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(id).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be null or left from an earlier click, so an unchanged reference
		// means the click opened nothing.
		assertNotSame(before, dialog);
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsThePagesInTurnAndLoopsTheMusic() throws Exception {
		Box13Activity activity = launch();
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		ShadowMediaPlayer music = shadowOf(player(activity));
		assertTrue(logged("initSdk"));
		assertEquals(0, flipper.getDisplayedChild());
		// Pages change every two seconds: page 1 at 2s, page 2 at 4s, when the music starts.
		idle(2);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(State.PREPARED, music.getState());
		idle(2);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(State.STARTED, music.getState());
		// One more second runs past the one-second track; still STARTED rather than
		// PLAYBACK_COMPLETED shows it loops.
		idle(1);
		assertEquals(State.STARTED, music.getState());

		// Recreated, as on rotation, the old screen's page changes and music end with it.
		MediaPlayer old = player(activity = launch());
		activity.recreate();
		// Four seconds cover any page change the old screen had posted; END means its player was
		// released.
		idle(4);
		assertEquals(State.END, shadowOf(old).getState());
	}

	@Test
	public void dataButtonsAskForTheDataPackage() {
		Box13Activity activity = launch();
		assertEquals("请先下载数据包", clickForMessage(activity, R.id.button1).trim());
		assertEquals("请先下载数据包", clickForMessage(activity, R.id.button3).trim());
	}

	@Test
	public void downloadSpendsThePointsAndOpensTheOffers() {
		setPoints(80);
		assertTrue(clickForMessage(launch(), R.id.button4).contains("您目前有0金币"));
		assertEquals(0, points());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Zero time still runs the tasks the click posted, which is where showOffers is called.
		idle(0);
		assertTrue(logged("showOffers"));
	}

	@Test
	public void downloadBelowFiftyOrWhenSpendingFailsShowsTheBalanceAsItWas() {
		setPoints(30);
		assertTrue(clickForMessage(launch(), R.id.button4).contains("您目前有30金币"));
		assertEquals(30, points());

		setPoints(80);
		Box13Activity activity = launch();
		// spendPoints fails when the balance minus the cost drops below zero, so prefs keep 10 and
		// the message shows the 80 read before the change.
		setPoints(10);
		assertTrue(clickForMessage(activity, R.id.button4).contains("您目前有80金币"));
		assertEquals(10, points());
	}

	@Test
	public void backStopsTheMusicShutsTheSdkAndEndsTheProcess() throws Exception {
		Box13Activity activity = launch();
		idle(4);
		ShadowMediaPlayer music = shadowOf(player(activity));
		// Turns System.exit into an exception the test can catch; allowing every other permission
		// also lets the finally block remove it. On Java 18 and later the JVM needs
		// java.security.manager=allow or this call throws UnsupportedOperationException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Keys other than back are not consumed and leave the music playing.
			assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
			assertEquals(State.STARTED, music.getState());
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed again so later tests run without it.
			System.setSecurityManager(null);
		}
		// The player is stopped and the SDK shut before exit is called, since the exception cut
		// the handler off there.
		assertEquals(State.STOPPED, music.getState());
		assertTrue(logged("exitSdk"));
	}
}
