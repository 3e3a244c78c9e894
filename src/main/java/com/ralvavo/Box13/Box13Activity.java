/*
 * Shows a three-page splash in a ViewFlipper, plays looping background music, and connects to the
 * UUAppConnect points SDK. onCreate loads the user's point total asynchronously into mTotal and
 * mUnit. A Handler chains two Runnables two seconds apart to flip pages, starting the music on the
 * last page. The buttons open dialogs: two only show a notice, while the third may spend points
 * before offering the SDK's offer wall.
 */
package com.ralvavo.Box13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.uucun.adsdk.UUAppConnect;
import com.uucun.adsdk.UpdatePointListener;

import java.io.IOException;

public class Box13Activity extends Activity {
	
	/**
	 * Starts at 0 and is set only by the SDK callbacks, so a tap before getPoints answers takes
	 * the low-points branch.
	 */
	private int mTotal = 0;// 金币总数
	private String mUnit = "";// 货币单位
	private Handler mHandler = null;
	/**
	 * mRun1 shows child 1 and posts mRun2, so child 2 and the music come about 4 seconds after
	 * onCreate.
	 */
	private Runnable mRun1 = null, mRun2 = null; // 定时切换页面

	private MediaPlayer mPlayer = null; // 背景音乐播放器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// 初始化sdk
		UUAppConnect.getInstance(this).initSdk();
			
		// 获取积分
		UUAppConnect.getInstance(this).getPoints(new UpdatePointListener() {
			@Override
			public void onSuccess(String unit, int total) {
				// The callback may arrive at any time after onCreate; these values are only read
				// later, by DownAction and showAdv.
				mUnit = unit;
				mTotal = total;
			}
				
			@Override
			public void onError(String msg) {
			}
		});
		
		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new DownData());
		
		Button btn1 = (Button)findViewById(R.id.button3);	
		btn1.setOnClickListener(new DownData());
		
		Button btn2= (Button)findViewById(R.id.button4);	
		btn2.setOnClickListener(new DownAction());
		
		// 背景音乐播放
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnCompletionListener(loopListener);

		AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.bgm2);
		try {
			// The raw resource sits inside the package, so the player needs the start offset and
			// length, not just the descriptor.
			mPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			file.close();
			mPlayer.setVolume(0.80f, 0.80f);
			mPlayer.prepare();
		} catch (IOException e) {
			// A null player makes mRun2, onDestroy and onKeyDown skip all music handling.
			mPlayer = null;
		}
		
		// 每隔2秒切换到下一页，最后一页开始播放音乐
		mHandler = new Handler();		
		mRun1 = new Runnable(){
			@Override
			public void run() {
				ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
				flipper.setDisplayedChild(1);
				mHandler.postDelayed(mRun2, 2000);
			}			
		};
		mRun2 = new Runnable(){
			@Override
			public void run() {
				ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
				flipper.setDisplayedChild(2);
				if (mPlayer != null)
					mPlayer.start();
			}			
		};    
		// Starts the page-flip chain; the rest is driven by mRun1 posting mRun2.
		mHandler.postDelayed(mRun1, 2000);
	}

	@Override
	protected void onDestroy() {
		// 页面销毁时取消切换并释放播放器
		mHandler.removeCallbacksAndMessages(null);
		// Callbacks were removed just above, so a pending mRun2 cannot call start on the player
		// released here.
		if (mPlayer != null)
			mPlayer.release();
		super.onDestroy();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键退出sdk
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPlayer != null) {
				mPlayer.stop();
			}	
			UUAppConnect.getInstance(this).exitSdk();
			// Ends the whole process right after the SDK exits, so onDestroy may not run;
			// returning true consumes the key.
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 提示先下载数据包
	 */
	private class DownData implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Box13Activity.this);
			builder.setMessage("               请先下载数据包");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
	};

	/**
	 * 下载
	 */
	private class DownAction implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// With 60 points, all 60 are spent and mTotal becomes the total the SDK returns;
			// success or failure, showAdv runs.
			if (mTotal >= 50) {
				// 扣除积分
				UUAppConnect.getInstance(Box13Activity.this).spendPoints(mTotal,
						new UpdatePointListener() {

							@Override
							public void onSuccess(String unit, int total) {
								mUnit = unit;
								mTotal = total;
								showAdv();
							}

							@Override
							public void onError(String msg) {
								showAdv();
							}
						});
			} else {
						showAdv();
					}
			}
		}
	
	private void showAdv() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		// Shows mTotal as it stands now, the SDK's returned total after a successful spend.
		builder.setMessage("  下载该镜像需要"+"150"+"金币，您目前有"+ mTotal +"金币，点击进入可以免费获取更多金币");	

		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UUAppConnect.getInstance(Box13Activity.this).showOffers();
					}
				});
		builder.show();
	}
	
	// 播放结束后从头循环播放
	private final OnCompletionListener loopListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Uses the field rather than the argument; rewinding then starting replays the track.
			mPlayer.seekTo(0);
			mPlayer.start();
		}
	};
}
