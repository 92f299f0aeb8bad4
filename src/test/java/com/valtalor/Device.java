/*
 * Makes Robolectric resolve and bind two service intents, the store's billing service and the
 * purchase service, to local service classes, so that IabHelper.startSetup and
 * PurchaseServiceClient.bind find an installed service. Until a test calls one of these methods,
 * queryIntentServices finds nothing for that intent and the client reports the service as
 * unavailable.
 */
package com.valtalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.StoreBillingService;
import com.oblario.gamesapp.PurchaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Installs the stand-in services on the Robolectric device, as the store and the OblaRio Games App are on a phone. */
public class Device {

	public static void installStore() {
		install(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), StoreBillingService.class);
	}

	public static void installOblaRioGamesApp() {
		install(new Intent("com.oblario.igp.PURCHASE_SERVICE").setPackage("com.oblario.gamesapp"), PurchaseService.class);
	}

	private static void install(Intent intent, Class<? extends Service> service) {
		// The resolve entry lets queryIntentServices find the service, and it takes its package
		// from the intent's setPackage.
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = intent.getPackage();
		info.serviceInfo.name = service.getName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
		// The binder comes from a created service's onBind, so bindService hands the client that
		// service's own binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(intent.getPackage(), service.getName()), Robolectric.setupService(service).onBind(intent));
	}
}
