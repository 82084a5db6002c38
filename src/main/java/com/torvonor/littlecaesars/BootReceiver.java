/*
 * Dispatches several broadcast actions by name. After boot, it restarts location watching only for
 * a signed-in user whose check-in method is no-click. The watchdog and beacon-scan actions trigger
 * a location request or a beacon scan. After the package is replaced, it resends the ID to the
 * server.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			UtilFunctions.logIfDebug("TorvoNor", "Boot receiver got ACTION_BOOT_COMPLETED intent");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String Session=settings.getString("Session", "");
			// A missing CheckInMethod counts as no-click, so by default a signed-in user gets
			// location watching restarted after boot.
			int checkInMethod=settings.getInt("CheckInMethod", TorvoNorApplicationClass.METHOD_NO_CLICK);
			if(Session.equals("")==false&&checkInMethod==TorvoNorApplicationClass.METHOD_NO_CLICK)
			{
				TorvoNorApplicationClass.startLocationWatchService(context);		
			}
			
		}
		else if(intent.getAction().equals("com.torvonor.littlecaesars.locationWatchDog"))
		{
			LocationPollerService.requestLocation(context);
		}
		else if(intent.getAction().equals("com.torvonor.littlecaesars.ibeaconScan"))
		{
			IBeaconService.doScan(context);
		}
		else if(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))
		{
			UtilFunctions.logIfDebug("TorvoNor", "user app Boot receiver got ACTION_PACKAGE_REPLACED intent");
			// sendIDToServer follows getPackageInfo inside the try, so if the package lookup
			// throws, the ID is not resent.
			try {
				int versionCode =context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				MixPanelHelper.sendIDToServer(context);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

}
