/*
 * Content named by a file and path, with no texture. Its absolute transform is the parent's
 * absolute 4x4 matrix times its own geometry. Before that product, the parent's three axis columns
 * are rescaled to the shortest nonzero length so a stretched parent does not distort the model.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.util.Log;

import uk.ac.alnerio.daro.plugin.renderer.Texture;

public class Model extends Content {

	public String srcPath;
	public String filename;
	public boolean normalize;

	public Model(UIElement parent_, String filename_, String srcPath_,
			float[] geometry_, boolean normalize_) {
		super(parent_, geometry_);

		filename = filename_;
		srcPath = srcPath_;
		normalize = normalize_;
	}

	@Override
	public Texture getTexture() {
		return null;
	}

	@Override
	public float[] getAbsGeometry() {

		// Without a parent, the geometry array itself is returned, not a copy.
		if (parent == null)
			return geometry;

		final float[] m1 = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		final float[] m2 = parent.getAbsGeometry();
		String log2 = "";
		for (int k = 0; k < 16; k++)
			log2 += m2[k] + "|";
		Log.d("UIElement:getAbsGeometry", log2);

		float[] scale = new float[] {0, 0, 0};
		for (int k=0; k<3; k++) {
			for (int i=0; i<3; i++) 
				scale[k] += m2[i+k*4]*m2[i+k*4];
			scale[k] = (float)Math.sqrt(scale[k]);
		}
		// Starts from the first axis; a later axis wins if it is positive and shorter, or if the
		// current pick is zero. E.g. lengths 0, 3, 2 give 2.
		float minsize = scale[0];
		for (int k=1; k<3; k++) {
			if ((scale[k] > 0) && (minsize == 0 || minsize > scale[k])) minsize = scale[k];	
		}

		Log.d("UIElement:getAbsGeometry", "minsize: " + minsize);

		// Rescales every parent axis to that length so the model keeps its proportions. E.g.
		// scales 2,1,4 all become 1. A zero-length axis stays zero.
		for (int k=0; k<3; k++) {
			for (int i=0; i<3; i++) 
				if (scale[k] > 0) m2[i+k*4] *= minsize/scale[k];
		}


		log2 = "";
		for (int k = 0; k < 16; k++)
			log2 += m2[k] + "|";
		Log.d("UIElement:getAbsGeometry", log2);

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					// m[i+4k] is row i, column k, so this is parent times own geometry.
					m1[i + 4 * j] += m2[i + 4 * k] * geometry[k + 4 * j];
				}
			}
		}

		for (int k=0; k<3; k++) m1[8+k] *=0.99999;

		return m1;
	}
}
