/*
 * Registers the device with the web service on a background thread and reports the outcome to a
 * required delegate. The delegate's activity supplies both the application's web service and the
 * context passed to registerDevice.
 */
package net.fendalin.viadev.android.webservice.task;

import android.app.Activity;
import android.os.AsyncTask;

import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.webservice.UwnWebService;

/**
 * This is the implementation of the REST calls to register the device
 */
public class RegisterDeviceTask extends AsyncTask<String, Void, Boolean> {

	private Delegate delegate;

	public interface Delegate
	{
		Activity getActivity();
		void onRegisterDeviceSuccess();
		void onRegisterDeviceFailure();
	}

	public RegisterDeviceTask(Delegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... login) {

		// get web service
		UwnWebService webService = ((UwnNotifierApplication) delegate.getActivity().getApplicationContext())
				.getWebService();

		return webService.registerDevice(this.delegate.getActivity());
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// A null result from the web service is reported as failure.
		if (result == null || result == false) {

			delegate.onRegisterDeviceFailure();

		} else {
			delegate.onRegisterDeviceSuccess();
		}
	}
}
