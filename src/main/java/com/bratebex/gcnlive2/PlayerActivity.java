/*
 * Plays one program's audio stream and rotates ad banners. onCreate fills an OnDemandProgram from
 * the intent extras and starts the host image download. It then spawns a thread that loads the ad
 * list and the playlist's first line, and hands that line as the stream URL to the MediaPlayer,
 * which starts in onPrepared. A Timer ticks every second after five seconds and moves to the next
 * ad every secondsToShowEachAd ticks. Rewind and fast-forward seek ten seconds, with fast-forward
 * capped at the furthest position reached; finish and onDestroy cancel the timer and release the
 * player.
 */
package com.bratebex.gcnlive2;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity  implements MediaPlayer.OnPreparedListener  {
	
	/**
	 * Released in finish or onDestroy, after which it must not be used.
	 */
	MediaPlayer mp = new MediaPlayer();
	
	private ImageButton rewButton;
	private ImageButton playPauseButton;
	private ImageButton ffButton;
	private ImageButton archivesButton;
	private ImageButton adButton;
		
	private OnDemandProgram program = new OnDemandProgram();
	
	// Filled off the UI thread and read by the ad timer's thread.
	private List<Ad> adList = Collections.synchronizedList(new ArrayList<Ad>());
	
	/**
	 * -1 means no ad shown yet, and ad button taps are ignored until the timer raises it. It only
	 * grows, and getCurrentAdIndex wraps it onto the list.
	 */
	private int currentAdIndex = -1;
	
	/**
	 * Counts timer ticks; with a one-second period, ticks 0, 10, 20 and so on switch ads, so each
	 * ad shows for ten seconds.
	 */
	private int adCycleTaskIndex = 0;
	private int secondsToShowEachAd = 10;
	
	private int rewFfCount = 0; // increases with each FF; decreases with each REW
	/**
	 * Furthest playback position in ms, updated on each button press; fast-forward cannot seek
	 * past it.
	 */
	private int maxPositionReached = 0;
	
	private Timer adTimer = new Timer(); 
	private TimerTask cycleAdTask = new TimerTask() {
		
		public void run() {
			
			// The tick is counted before the empty check, so ticks spent while ads are loading
			// still count: if the list is empty at tick 0, the first ad appears at tick 10.
			if (adCycleTaskIndex++ % secondsToShowEachAd == 0) {
				if (adList.isEmpty())
					return;
				currentAdIndex++;
				
				final Ad a = adList.get(getCurrentAdIndex());
				if (a.getImage() == null) {
					// The task stores the image on the ad, so its next turn in the rotation takes
					// the else branch.
					new DownloadImageTask(adButton, a).execute(a.getImageUrl());
				} else {
					// The timer runs on its own thread, so the view update is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						
						public void run() {
							adButton.setImageDrawable(a.getImage());
						}
						
					});
					
				}
			}
		}
		
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mp.setOnPreparedListener(this);
		setContentView(R.layout.player);
		
		adTimer.scheduleAtFixedRate(cycleAdTask, 5000, 1000);
		
		Bundle bundle = getIntent().getExtras();
		program.setProgramName(bundle.getString("programName"));
		program.setProgramHostName(bundle.getString("programHostName"));
		program.setPlaylistUrl(bundle.getString("playlistUrl"));
		program.setImageUrl(bundle.getString("hostImageUrl"));
		program.setArchivesUrl(bundle.getString("archivesUrl"));
		
		// set up activity contents that change from execution to execution
		ImageView iv = (ImageView)findViewById(R.id.player_host_image_view);
		new DownloadImageTask(iv, program).execute(program.getImageUrl());
		
		TextView programNameTextView = (TextView)findViewById(R.id.player_program_name_text_view);
		programNameTextView.setText(program.getProgramName());
		
		TextView programHostNameTextView = (TextView)findViewById(R.id.player_host_name_text_view);
		programHostNameTextView.setText(program.getProgramHostName());
		

		setStatusText(R.string.player_is_buffering_text);
		createOnClickListeners();
		// Fast-forward starts disabled, since playback begins at the furthest position reached.
		disableFFButton();
		
		// The ad list and the playlist are read off the UI thread, and the stream is started on it.
		new Thread() {
			public void run() {
				getAds();
				final String streamUrl = getStreamUrl();
				runOnUiThread(new Runnable() {
					public void run() {
						playStream(streamUrl);
					}
				});
			}
		}.start();

	}
	
	private void playStream(String streamUrl) {
		

		try {
			mp.setDataSource(streamUrl);
			// Playback begins in onPrepared once preparation finishes.
			mp.prepareAsync();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	
	private String getStreamUrl() {
		String streamUrl = "";
		try {
            InputStreamReader isr = new InputStreamReader(new URL(program.getPlaylistUrl()).openStream());
            BufferedReader in = new BufferedReader(isr);
            // Only the first line of the playlist is used; an empty playlist gives null here.
            streamUrl = in.readLine();
            in.close();
            isr.close();
    	} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return streamUrl;
	}
	
	private void setStatusText(int text) {
		TextView statusTextView = (TextView)findViewById(R.id.player_status_text_view);
		statusTextView.setText(text);
	}
	
	private void createOnClickListeners() {
		
		adButton = (ImageButton)findViewById(R.id.ad_image_button);
		adButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (currentAdIndex >= 0) {
					String url = adList.get(getCurrentAdIndex()).getLinkUrl();
					Intent myIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(url));
					startActivity(myIntent);
				}
			}
		});
		
		rewButton = (ImageButton)findViewById(R.id.player_rew_image_button);
		rewButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setStatusText(R.string.player_is_rewinding_text);
				maxPositionReached = Math.max(mp.getCurrentPosition(), maxPositionReached);
				
				// Steps back ten seconds, clamped at 0: at 4,000 ms it seeks to 0.
				mp.seekTo(Math.max(0, mp.getCurrentPosition() - 10000));
				mp.start();
				
	            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					
					public void onSeekComplete(MediaPlayer mp) {
						 setStatusText(R.string.player_is_playing_text);
					}
				});
				
				enableFFButton();
				rewFfCount--;
			}
		});
		
		playPauseButton = (ImageButton)findViewById(R.id.player_play_pause_image_button);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				maxPositionReached = Math.max(mp.getCurrentPosition(), maxPositionReached);
				
				if (mp.isPlaying()) {
					setStatusText(R.string.player_is_paused_text);
					playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.player_play));
					mp.pause();
				} else {
					setStatusText(R.string.player_is_playing_text);
					playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
					mp.start();
				}
				
			}
		});
		
		ffButton = (ImageButton)findViewById(R.id.player_ff_image_button);
		ffButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setStatusText(R.string.player_is_fast_forwarding_text);
				maxPositionReached = Math.max(mp.getCurrentPosition(), maxPositionReached);
				
				// Steps forward up to ten seconds but not past maxPositionReached: at 30,000 ms
				// with a maximum of 35,000 it seeks to 35,000.
				mp.seekTo(Math.min(maxPositionReached, mp.getCurrentPosition() + 10000));
				mp.start();
			
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					
					public void onSeekComplete(MediaPlayer mp) {
						 setStatusText(R.string.player_is_playing_text);
					}
				});
				
				rewFfCount++;
				
				// Zero means every rewind has been matched by a fast-forward, so the button is
				// disabled again.
				if (rewFfCount == 0) {
					disableFFButton();
				}
			}
		});
		
		archivesButton = (ImageButton)findViewById(R.id.archives_button);
		archivesButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String url = program.getArchivesUrl();
				Intent myIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(url));
				startActivity(myIntent);
			}
		});
	}
	
	
	private void disableFFButton() {
		ffButton.setEnabled(false);
		ffButton.setImageDrawable(getResources().getDrawable(R.drawable.player_ffwd_disable));
	}
	
	private void enableFFButton() {
		ffButton.setEnabled(true);
		ffButton.setImageDrawable(getResources().getDrawable(R.drawable.player_ffwd));
	}
	
	private void getAds() {
    	try {
            InputStreamReader isr = new InputStreamReader(new URL(getString(R.string.ad_list_file_url)).openStream());
            BufferedReader in = new BufferedReader(isr);
        	String[] tempFields;
        	for (String s = in.readLine(); s != null && s.length() > 0; s = in.readLine()) {
        		tempFields = s.split(",");
        		Ad a = new Ad();
        		a.setImageUrl(tempFields[0]);
        		a.setLinkUrl(tempFields[1]);
        		adList.add(a);
        	}
			
			in.close();
            isr.close();
    	} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	private int getCurrentAdIndex() {
		synchronized(this) {
			// Wraps the growing index onto the list: index 7 with 3 ads gives ad 1.
			return currentAdIndex % adList.size();
		}
	}
	
	@Override
	public void finish() {
		adTimer.cancel();
		if (mp.isPlaying())
			mp.stop();
		mp.release();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Destroyed without finish(), as on a rotation: releases here what finish() releases.
		if (!isFinishing()) {
			adTimer.cancel();
			if (mp.isPlaying())
				mp.stop();
			mp.release();
		}
		super.onDestroy();
	}

	public void onPrepared(MediaPlayer player) {
		System.out.println("PREPARED!");
		// Called once prepareAsync completes; starts playback and updates the status.
		mp.start();
		setStatusText(R.string.player_is_playing_text);
	}

}
