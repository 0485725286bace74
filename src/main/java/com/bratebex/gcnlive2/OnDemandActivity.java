/*
 * Lists on-demand programs. Once per creation, a background thread reads a feed with one
 * comma-separated program per line and builds OnDemandProgram objects. It then installs the
 * adapter on the UI thread. Rows show a placeholder drawable until a DownloadImageTask fetches a
 * smaller variant of the host image and caches it on the program. A tap passes the program's
 * fields to PlayerActivity.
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OnDemandActivity extends ListActivity {
	
	/**
	 * Set on the UI thread once the list thread finishes; onListItemClick reads the tapped program
	 * from it.
	 */
	private OnDemandProgramAdapter adapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list_view);

        // The list is read off the UI thread.
        new Thread() {
        	public void run() {
        		final ArrayList<OnDemandProgram> list = getOnDemandList();
        		runOnUiThread(new Runnable() {
        			public void run() {
        				adapter = new OnDemandProgramAdapter(OnDemandActivity.this, R.layout.custom_list_item, list);
        				setListAdapter(adapter);
        			}
        		});
        	}
        }.start();
        
    }
    
    private ArrayList<OnDemandProgram> getOnDemandList() {
    	
    	ArrayList<OnDemandProgram> list = new ArrayList<OnDemandProgram>();
    	
    	try {
            // Each line is parsed right after it is read, so a failure mid-read keeps the programs
            // already added.
            InputStreamReader isr = new InputStreamReader(new URL(getString(R.string.on_demand_shows_list_url)).openStream());
            BufferedReader in = new BufferedReader(isr);
        	String[] tempFields;
        	// Stops at end of stream or at the first empty line, so lines after a blank one are
        	// ignored; each line needs five fields: name, host, image URL, playlist URL, archives
        	// URL.
        	for (String s = in.readLine(); s != null && s.length() > 0; s = in.readLine()) {
        		tempFields = s.split(",");
        		OnDemandProgram p = new OnDemandProgram();
        		p.setProgramName(tempFields[0]);
        		p.setProgramHostName(tempFields[1]);
        		p.setImageUrl(tempFields[2]);
        		p.setPlaylistUrl(tempFields[3]);
        		// Unlike the live feed, the archives field is stored as given, with no site
        		// prefix.
        		p.setArchivesUrl(tempFields[4]);
        		list.add(p);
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
		OnDemandProgram prog = adapter.getItem(position);

		Intent i = new Intent(OnDemandActivity.this, PlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("programName", prog.getProgramName());
		bundle.putString("programHostName", prog.getProgramHostName());
		bundle.putString("playlistUrl", prog.getPlaylistUrl());
		bundle.putString("hostImageUrl", prog.getImageUrl());
		// The full-size image URL is passed on; only list rows request the small variant.
		bundle.putString("archivesUrl", prog.getArchivesUrl());
		i.putExtras(bundle);
		startActivity(i);
    }
    
    protected class OnDemandProgramAdapter extends ArrayAdapter<OnDemandProgram> {
		
		private ArrayList<OnDemandProgram> programs;
		
		public OnDemandProgramAdapter(Context context, int viewResourceId, ArrayList<OnDemandProgram> programs) {
			super(context, viewResourceId, programs);
			this.programs = programs;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.custom_list_item, null);
			}
			OnDemandProgram prog = programs.get(position);
			if (prog != null) {
				
				ImageView iv = (ImageView)v.findViewById(R.id.li_host_image_view);
				if (iv != null) {
					// Marks the row's program, so a download for a program it showed before is not shown.
					iv.setTag(prog);
					if (prog.getImage() == null) {
						// A recycled row would otherwise keep the previous program's image until
						// the download lands.
						iv.setImageDrawable(getResources().getDrawable(R.drawable.host));
						// The small image is what gets cached on prog, so later renders of this
						// program reuse the small one.
						new DownloadImageTask(iv, prog).execute(deriveSmallHostImageUrl(prog.getImageUrl()));
					} else {
						iv.setImageDrawable(prog.getImage());
					}
				}
				
				TextView programNameTextView = (TextView)v.findViewById(R.id.li_program_name_text_view);
				programNameTextView.setText(prog.getProgramName());
				
				TextView programHostNameTextView = (TextView)v.findViewById(R.id.li_program_host_name_text_view);
				programHostNameTextView.setText(prog.getProgramHostName());
				
			}
			
			return v;
		}
		
		/**
		 * Replaces every occurrence, e.g. ".../abc_host.jpg" becomes ".../abc_host_sm.jpg"; a URL
		 * without that text comes back unchanged.
		 */
		private String deriveSmallHostImageUrl(String imageUrl) {
			
			return imageUrl.replace("host.jpg", "host_sm.jpg");
			
		}
	}
	
}
