/*
 * Creates one UwnWebService when the process starts. Screens and the polling service cast the
 * application to this class and share that instance.
 */
package net.fendalin.viadev.android;

import android.app.Application;

import net.fendalin.viadev.android.webservice.UwnWebService;

public class UwnNotifierApplication extends Application {

	private UwnWebService webService;

	@Override
	public void onCreate() {
		super.onCreate();
		webService = new UwnWebService(this);
	}

	public UwnWebService getWebService() {
		return webService;
	}
}
