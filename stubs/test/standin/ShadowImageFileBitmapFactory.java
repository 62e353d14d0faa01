// Stand-in for Android's BitmapFactory.decodeFile where Robolectric's legacy graphics fall short:
// Android gives null for a path that holds no image, Robolectric a made-up bitmap.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowImageFileBitmapFactory extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		try {
			// ImageIO reads no WebP, so a WebP file gives null here, while Android decodes it.
			return ImageIO.read(new File(pathName)) == null ? null : ShadowBitmapFactory.decodeFile(pathName);
		} catch (IOException e) {
			return null;
		}
	}
}
