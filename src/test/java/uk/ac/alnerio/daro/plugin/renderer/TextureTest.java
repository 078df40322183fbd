/*
 * Builds render textures from bitmaps and checks their bytes, then checks that a predefined button
 * paints its label onto its drawable. NATIVE graphics mode makes Robolectric really encode, decode
 * and draw pixels, so the byte and pixel comparisons mean something.
 */
package uk.ac.alnerio.daro.plugin.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.ac.alnerio.daro.core.manifest.Button;
import uk.ac.alnerio.daro.core.manifest.ImageContent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imageContentTextureCarriesTheFilesSizeAndPixels() throws Exception {
		// A 3×2 blue image with one red pixel at (1, 0), saved as PNG so the texture is built from
		// a decoded file.
		Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		image.setPixel(1, 0, Color.RED);
		File file = tmp.newFile("image.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Texture texture = new ImageContent(null, MBitmap.createMBitmapFromFile(file.getPath(), null, 0), null).getTexture();

		assertEquals(3, texture.mWidth);
		assertEquals(2, texture.mHeight);
		// RGBA, row by row: pixel (1,0) is red, pixel (0,1) blue, all opaque
		assertEquals((byte) 255, texture.mData[4]);
		assertEquals(0, texture.mData[6]);
		assertEquals((byte) 255, texture.mData[4 * 3 + 2]);
		assertEquals((byte) 255, texture.mData[4 * 5 + 3]);
		// a content without a bitmap gets an empty texture
		assertEquals(0, new ImageContent(null, null, null).getTexture().mWidth);
		// a bitmap file that is missing gives no bytes, also when they are to be scaled down
		assertNull(MBitmap.createMBitmapFromFile(new File(tmp.getRoot(), "missing.png").getPath(), null, 0).getBytes(512));
	}

	@Test
	public void predefinedButtonDrawsItsLabelOnItsDrawable() throws Exception {
		// Both buttons use the BLANK drawable; only the first gets the label "Go", so any
		// difference between them comes from the label.
		Button labelled = Button.createFromRes(null, RuntimeEnvironment.getApplication().getResources(), Button.BLANK, null, "Go", null, null, null, 50);
		Button plain = Button.createFromRes(null, RuntimeEnvironment.getApplication().getResources(), Button.BLANK, null);
		Bitmap withLabel = ((ImageContent) labelled.content.get(0)).bitMap.getBitmap();
		Bitmap without = ((ImageContent) plain.content.get(0)).bitMap.getBitmap();

		assertNotNull(withLabel);
		assertEquals(without.getWidth(), withLabel.getWidth());
		assertEquals(without.getHeight(), withLabel.getHeight());
		// Counts the pixels that differ between the two bitmaps; a count of 0 would mean the label
		// drew nothing.
		int changed = 0;
		for (int x = 0; x < without.getWidth(); x++)
			for (int y = 0; y < without.getHeight(); y++)
				if (without.getPixel(x, y) != withLabel.getPixel(x, y))
					changed++;
		assertNotEquals("the label is drawn onto the drawable", 0, changed);
		// The plain button is recognised again as the BLANK set.
		assertEquals(Button.BLANK, Button.identifySetFromRes(plain));
	}
}
