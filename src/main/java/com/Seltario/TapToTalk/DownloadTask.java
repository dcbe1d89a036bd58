package com.Seltario.TapToTalk;

import android.app.Activity;

import com.Seltario.TapToTalk.Interface.ICancelableTask;
import com.Seltario.TapToTalk.Util.Invoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Streams one HTTP response into the file at des; cancel may come from another thread and aborts
 * the connection.
 */
public class DownloadTask implements ICancelableTask{
	String url;
	List<NameValuePair> params;
	String des;
	Activity activity;
	
	public DownloadTask(Activity activity, String link, List<NameValuePair> params, String des) {
		url = link;
		this.des = des;
		this.params = params;
		this.activity = activity;
	}
	
	HttpClient client;
	boolean cancel = false;
	boolean done = false;
	
	@Override
	public void cancel() {
		cancel = true;
		if(client != null) {
			Log.d("Abort download process");
			client.getConnectionManager().shutdown();
			client = null;
		}
		onCancelled();
	}

	@Override
	public boolean finish() {
		return done;
	}
	
	protected void onCancelled() {
	}

	private static final int ONE_MB = 1024 * 1024;
	private final static DecimalFormat FORMAT = new DecimalFormat("#.#");
	
	public void worker() {
		try {
			Log.d("Start download " + url);
			postMessage(activity.getResources().getString(R.string.downloading_data_));
			// Creates des itself as a directory, then deletes it and recreates it as an empty
			// file.
			File tmp = new File(des);
			tmp.mkdirs();
			File desFile = new File(des);
			if(desFile.exists()) {
				desFile.delete();
			}
			desFile.createNewFile();
			
			client = Invoker.getHttpClient();
			HttpUriRequest post = Invoker.composeRequest(url, params);
			HttpResponse resp = client.execute(post);
			HttpEntity entity = resp.getEntity();
			InputStream input = entity.getContent();
			OutputStream output =new FileOutputStream(desFile);
			byte[] data = new byte[1024];
			int cnt = -1;
			long total = 0;
			// Reads in 1 KB chunks; the cancel flag is checked only after each chunk is written.
			while ((cnt = input.read(data)) != -1) {
				total += cnt;
				// Shows one decimal of megabytes, e.g. 1572864 bytes gives "1.5"; sizes that round
				// to "0" post no message.
				String size = FORMAT.format(total / (float) ONE_MB);
				if(!"0".equals(size)){
					postMessage("Downloading data " + size + " MB\n"+ "Version " + Constants.CLIENT_VERSION_ID);
				} 
				output.write(data, 0, cnt);
				
				if(cancel) {
					Log.d("Task was cancelled... deleting des file");
					postMessage("");
					File file = new File(des);
					if(file != null && file.exists()) {
						file.delete();
					}
					
					done = true;
					onCancelled();
					break;
				}
			}
			
			output.flush();
			output.close();
			input.close();
			done = true;
			Log.d("Done download zip file...");
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure still marks the task done, so a done state alone does not mean the file
			// is complete.
			done = true;
		}
	}
	
	protected void postMessage(String msg){
		
	}
	
	@Override
	public boolean isCancelled() {
		return cancel;
	}

}
