/*
 * Downloads the response for url and params into the file at des, reporting progress through
 * postMessage, which subclasses override. worker runs the whole transfer on the calling thread.
 * cancel may be called from another thread: it sets the volatile flag and shuts down the client's
 * connections, so a blocked read fails. The normal, cancelled and exception paths each set done,
 * which finish reports, and the exception path deletes the file.
 */
package com.Seltario.TapToTalk;

import android.app.Activity;

import com.Seltario.TapToTalk.Interface.ICancelableTask;
import com.Seltario.TapToTalk.Util.Invoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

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
	
	volatile HttpClient client;
	volatile boolean cancel = false;
	volatile boolean done = false;
	
	@Override
	public void cancel() {
		cancel = true;
		HttpClient httpClient = client;
		if(httpClient != null) {
			Log.d("Abort download process");
			httpClient.getConnectionManager().shutdown();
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
		InputStream input = null;
		OutputStream output = null;
		try {
			Log.d("Start download " + url);
			postMessage(activity.getResources().getString(R.string.downloading_data_));
			File desFile = new File(des);
			// mkdirs creates des itself as a directory, along with its parents; deleting that
			// directory, or an old file of that name, keeps the parents so createNewFile can make
			// an empty file.
			desFile.mkdirs();
			if(desFile.exists()) {
				desFile.delete();
			}
			desFile.createNewFile();
			
			HttpClient httpClient = Invoker.getHttpClient();
			client = httpClient;
			HttpUriRequest post = Invoker.composeRequest(url, params);
			HttpResponse resp = httpClient.execute(post);
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("Download failed: " + resp.getStatusLine());
			}
			HttpEntity entity = resp.getEntity();
			input = entity.getContent();
			output =new FileOutputStream(desFile);
			byte[] data = new byte[1024];
			int cnt = -1;
			long total = 0;
			while ((cnt = input.read(data)) != -1) {
				total += cnt;
				// Sizes below about 0.05 MB format as "0" and are not shown; for example, 1572864
				// bytes is 1.5 MB and is shown as "1.5".
				String size = FORMAT.format(total / (float) ONE_MB);
				if(!"0".equals(size)){
					postMessage("Downloading data " + size + " MB\n"+ "Version " + Constants.CLIENT_VERSION_ID);
				} 
				output.write(data, 0, cnt);
				
				// The flag is checked only after each chunk of up to 1024 bytes is written; the
				// file is then deleted and the loop ends, and the streams are still flushed and
				// closed after it.
				if(cancel) {
					Log.d("Task was cancelled... deleting des file");
					postMessage("");
					if(desFile.exists()) {
						desFile.delete();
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
			// Any failure still marks the task done; the streams are closed and the partial file is
			// deleted, so no file is left at des.
			try {
				if(output != null) output.close();
				if(input != null) input.close();
			} catch (IOException ignored) {
			}
			new File(des).delete();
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
