/*
 * Lets an element open linked content through an activity and receive an intent back.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.app.Activity;
import android.content.Intent;

public interface Link {
	
	public void setActivity(Activity newActivity);
	public boolean showLinkedContent();
	public void returnFromLinkedContent(Intent intent);
}
