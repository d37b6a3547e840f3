/*
 * Runs the device refresh web-service call off the UI thread, sending a Boolean flag from the
 * first execute argument along with the stored push registration id. When a delegate is set, a
 * non-cancellable progress dialog shows while the call runs and the delegate is told whether it
 * succeeded. Without a delegate, the call runs silently and its result is dropped.
 */
package net.fendalin.viadev.android.webservice.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.fendalin.viadev.R;
import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.utility.PushNotificationUtils;
import net.fendalin.viadev.android.webservice.UwnWebService;

/**
 * This is the implementation of the REST calls to refresh the device
 */
public class RefreshDeviceTask extends AsyncTask<Object, Void, Boolean> {

	/**
	 * Created only when a delegate is set; onPostExecute dismisses it under the same check, so the
	 * two stay paired.
	 */
	private ProgressDialog progressDialog;
	private Delegate delegate;
	private Context context;
	
	public interface Delegate
	{
		Activity getActivity();
		void refreshDeviceSucceeded();
		void refreshDeviceFailed();
	}
	
	/**
	 * Delegate-less form: no progress dialog and no callbacks.
	 */
	public RefreshDeviceTask(Context context)
	{
		this(context, null);
	}

	public RefreshDeviceTask(Context context, Delegate delegate)
	{
		this.delegate = delegate;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
	    if (delegate != null) {
	        
	        //Show progress dialog
	        progressDialog = new ProgressDialog(this.context);
	        progressDialog.setMessage(context.getString(R.string.login_progress_message));
	        progressDialog.setCancelable(false);
	        progressDialog.setIndeterminate(true);
	        progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Object... login) {

		// get web service
		UwnWebService webService = ((UwnNotifierApplication) context.getApplicationContext())
				.getWebService();

		// Expects execute to be called with a Boolean first argument; a missing or non-Boolean one
		// throws here.
		return webService.refreshDevice((Boolean)login[0],PushNotificationUtils.getRegistrationId(context));
	}

	@Override
	protected void onPostExecute(Boolean result) {

	    if (this.delegate != null) {	        
	        
	        //Hide progress dialog
	        progressDialog.dismiss();
	        
			// A null result counts as failure, the same as false.
			if (result == null || result == false) {
			
				//Invoke Delegate
			    delegate.refreshDeviceFailed();
				
			} else {
				
				//Invoke Delegate
				delegate.refreshDeviceSucceeded();
			}
		}
	}
}
