/*
 * Runs a Task on a background AsyncTask, and sends blocking HTTP requests through Apache
 * HttpClient. The generic invoke starts the AsyncTask at once and tells an optional
 * IProgressWatcher when work begins and ends. It returns an ICancelableTask handle for polling or
 * cancelling the work. The Context overload supplies a watcher that shows a progress dialog. The
 * String overloads block until the response arrives and return the body stream, or null.
 */
package com.Seltario.TapToTalk.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.Seltario.TapToTalk.Interface.ICancelableTask;
import com.Seltario.TapToTalk.Interface.IProgressWatcher;
import com.Seltario.TapToTalk.Log;
import com.Seltario.TapToTalk.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Invoker {
	public static <Input, Output> void invoke(Task<Input, Output> task, Context context, Input... params) {
		// context must be an Activity, since the cast throws otherwise; the dialog is attached to
		// it.
		final Activity activity = (Activity) context;
		invoke(task, new IProgressWatcher() {
			private ProgressDialog dialog = null;			
			@Override
			public void onTaskBegins() {
				// Cancelling the dialog with back only dismisses it; the task keeps running and
				// its result still reaches updateUI.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				};
				
				if (!activity.isFinishing()) {
					// prevent 'View not attached to window manager' exception which is very rare but exists
					dialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true, true, onCancelListener);
				}
			}

			@Override
			public void onTaskEnds() {
				// dialog stays null when the activity was already finishing at onTaskBegins, so
				// there is nothing to dismiss.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}, params);
	}
	
	
	public static <Input, Output> ICancelableTask invoke(final Task<Input, Output> task, final IProgressWatcher watcher, Input... params) {				
		final AsyncTask<Input, Void, Output> asyncTask = new AsyncTask<Input, Void, Output>() {
			// Set on the worker thread in doInBackground, then read on the UI thread in
			// onPostExecute, which AsyncTask runs after the background step.
			private Throwable error = null;
			
			@Override
			protected void onPreExecute() {
				if (watcher != null) {
					watcher.onTaskBegins();
				}
			}
			
			@Override
			protected Output doInBackground(Input... params) {				
				Output ret = null;				
				try {
					// Any Throwable is kept rather than thrown so it can reach handleErrorInUI;
					// ret then stays null.
					ret = task.operate(params);
				} catch (Throwable t) {
					error = t;
					
                                        t.printStackTrace();
				}
				
				return ret;
			}
			
			@Override
			protected void onPostExecute(Output result) {
				if (watcher != null) {
					watcher.onTaskEnds();
				}
				
				// The task's own flag, set only by onTaskCanceled, suppresses both UI callbacks,
				// but the watcher has already been told the task ended.
				if (!task.isCancelled()) {
					if(error != null){
						task.handleErrorInUI(error);
					} else {
						task.updateUI(result);
					}
				}
			}
			
			@Override
			protected void onCancelled() {
				// AsyncTask calls this instead of onPostExecute after cancel, so the watcher is told
				// here that the task ended.
				if (watcher != null) {
					watcher.onTaskEnds();
				}
				task.onTaskCanceled();
			}
			
		};
		
		ICancelableTask cancelableTask = new ICancelableTask() {
			@Override
			public boolean finish() {
				// True once onPostExecute or onCancelled has run.
				return asyncTask.getStatus() == AsyncTask.Status.FINISHED;
			}
			
			@Override
			public void cancel() {
				// true interrupts the worker thread if operate is running; result is false if the
				// task already completed or was cancelled.
				boolean result = asyncTask.cancel(true);
				Log.d("Cancelling task " + asyncTask + "\nResult:" + result);
			}
	
			@Override
			public boolean isCancelled() {
				return asyncTask.isCancelled();
			}
		};		
		
		// An AsyncTask runs only once, so each call builds a new one.
		asyncTask.execute(params);
		
		return cancelableTask;		
	}
	
	// http get method
	public static InputStream invoke(String uri) {
		return invoke(uri, (List<NameValuePair>)null);
	}
	
	public static HttpRequestBase composeRequest(String uri, List<NameValuePair> params) {
		HttpRequestBase request = null;
		// Null params gives a GET with no body; otherwise a POST whose body is the pairs
		// form-encoded in UTF-8, e.g. id_ttt=a&timestamp=5.
		if (params == null) {
			request = new HttpGet(uri);
		} else {
			request = new HttpPost(uri);
			
			try {
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params, "UTF-8");
				((HttpPost)request).setEntity(p_entity);
			} catch (Exception e) {
				
			}	
		}
		
		return request;
	}
	
	public static InputStream invoke(String uri, String xml) {

		InputStream inputstream = null;
		HttpClient client = getHttpClient();
			
		HttpPost httpRequest =new HttpPost(uri);

		try {
			StringEntity str = new StringEntity(xml, "UTF-8");
			httpRequest.setEntity(str);

			HttpResponse response = client.execute(httpRequest);
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					inputstream = entity.getContent();
				}
			}
		}

		catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  

		return inputstream;
	}
	
	public static HttpClient getHttpClient() {
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			// Connect and read timeouts are both 10000 ms, so each fails after ten seconds without
			// progress.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		} catch (Exception e) {
			e.printStackTrace();
			client = null;
		}

		return client;
	}
	
	public static InputStream invoke(String uri, List<NameValuePair> params) {
		InputStream inputstream = null;
		HttpClient client = null;
		try {
			client = getHttpClient();
			  
			if (client != null) {			
				HttpResponse response = client.execute(composeRequest(uri, params));
				HttpEntity entity = response.getEntity();
				// The body stream is returned open for the caller to read and close; any failure,
				// including a missing entity, yields null.
				inputstream = entity.getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return inputstream;
	}
}
