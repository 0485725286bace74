/*
 * Shows the live channels as a list. On each resume a background thread reads a single-line feed
 * and splits it into LiveChannel objects numbered from 1, then installs an adapter on the UI
 * thread. The adapter colours rows by channel number and starts a DownloadImageTask for any
 * channel without a cached host image. Tapping a row opens PlayerActivity with that channel's
 * fields as string extras.
 */
package com.bratebex.gcnlive2;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class LiveActivity extends ListActivity {
	
	/**
	 * Replaced on each resume by the runnable posted from the feed thread; onListItemClick reads
	 * the tapped channel from it.
	 */
	private LiveChannelAdapter adapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list_view);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Built in onResume, so the feed is read again whenever the screen returns and images
        // cached on the old channel objects are dropped. The feed is read off the UI thread.
        new Thread() {
        	public void run() {
        		final ArrayList<LiveChannel> list = getLiveChannelList();
        		runOnUiThread(new Runnable() {
        			public void run() {
        				adapter = new LiveChannelAdapter(LiveActivity.this, R.layout.live_list_item, list);
        				setListAdapter(adapter);
        			}
        		});
        	}
        }.start();
    }
    
    private ArrayList<LiveChannel> getLiveChannelList() {
    	
    	ArrayList<LiveChannel> list = new ArrayList<LiveChannel>();
    	
    	try {
            // The only read happens before any channel is added, so a URL or I/O failure yields an
            // empty list.
            InputStreamReader isr = new InputStreamReader(new URL(getString(R.string.current_np_php_url)).openStream());
            BufferedReader in = new BufferedReader(isr);
        	String[] tempFields;
        	// Channels are separated by "~!@" and fields by commas, and each channel needs at
        	// least five fields: name, host, image URL, playlist URL and archives path.
        	// An empty feed has no line and gives no channels.
        	String line = in.readLine();
        	String[] channels = line == null ? new String[0] : line.split("~!@");
			for (int x = 0; x < channels.length; x++) {
				tempFields = channels[x].split(",");
				LiveChannel lc = new LiveChannel();
				lc.setProgramName(tempFields[0]);
				lc.setProgramHostName(tempFields[1]);
				lc.setImageUrl(tempFields[2]);
				lc.setPlaylistUrl(tempFields[3]);
				// The fifth field is appended to the gcn_website_url string as is, with no
				// separator added between them.
				lc.setArchivesUrl(getString(R.string.gcn_website_url) + tempFields[4]);
				// Numbers are 1-based in feed order: the third channel in the line gets "3", which
				// getView compares to pick a background.
				lc.setChannelNumber(String.valueOf(x+1));
				list.add(lc);
			}
			
			in.close();
            isr.close();
    	} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return list;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		LiveChannel lc = adapter.getItem(position);

		Intent i = new Intent(LiveActivity.this, PlayerActivity.class);
		Bundle bundle = new Bundle();
		// These keys must match those read in PlayerActivity.onCreate; the image URL travels under
		// hostImageUrl.
		bundle.putString("programName", lc.getProgramName());
		bundle.putString("programHostName", lc.getProgramHostName());
		bundle.putString("playlistUrl", lc.getPlaylistUrl());
		bundle.putString("hostImageUrl", lc.getImageUrl());
		bundle.putString("archivesUrl", lc.getArchivesUrl());
		i.putExtras(bundle);
		startActivity(i);
    }
    
    protected class LiveChannelAdapter extends ArrayAdapter<LiveChannel> {
		
		/**
		 * The same list is handed to the superclass, so getItem and this field see the same
		 * channels.
		 */
		private ArrayList<LiveChannel> channels;
		
		public LiveChannelAdapter(Context context, int viewResourceId, ArrayList<LiveChannel> channels) {
			super(context, viewResourceId, channels);
			this.channels = channels;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.live_list_item, null);
			}
			LiveChannel lc = channels.get(position);
			
			LinearLayout liveLinearLayout = (LinearLayout)v.findViewById(R.id.live_channel_linear_layout);
			// Only numbers 1 to 4 have a bevel; a fifth channel keeps whatever background the
			// inflated or recycled row already had.
			if (lc.getChannelNumber().equals("1")){
				liveLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.channel1bevel));
			} else if (lc.getChannelNumber().equals("2")){
				liveLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.channel2bevel));
			} else if (lc.getChannelNumber().equals("3")){
				liveLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.channel3bevel));
			} else if (lc.getChannelNumber().equals("4")){
				liveLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.channel4bevel));
			}
			
			if (lc != null) {
				
				ImageView iv = (ImageView)v.findViewById(R.id.live_li_host_image_view);
				if (iv != null) {
					// Marks the row's channel, so a download for a channel it showed before is not shown.
					iv.setTag(lc);
					if (lc.getImage() == null) {
						// A recycled row shows no image of the channel it showed before.
						iv.setImageDrawable(null);
						// The task stores the image on lc, so later renders of this channel take
						// the else branch and skip the network.
						new DownloadImageTask(iv, lc).execute(lc.getImageUrl());
					} else {
						iv.setImageDrawable(lc.getImage());
					}
				}
				
				TextView programNameTextView = (TextView)v.findViewById(R.id.live_li_program_name_text_view);
				programNameTextView.setText(lc.getProgramName());
				
				TextView programHostNameTextView = (TextView)v.findViewById(R.id.live_li_program_host_name_text_view);
				programHostNameTextView.setText(lc.getProgramHostName());
				
			}
			
			return v;
		}
	}
}
