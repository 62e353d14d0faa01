// Stand-in for the launcher icon that Android's package manager gives: Robolectric's gives a
// default adaptive icon, while the app's icon is the manifest's PNG, which ApplicationInfo.loadIcon
// reads.
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowIconPackageManager extends ShadowApplicationPackageManager {

	@RealObject
	private ApplicationPackageManager packageManager;

	@Implementation
	protected Drawable getApplicationIcon(ApplicationInfo info) {
		return info.loadIcon(packageManager);
	}
}
