/*
 * Holds an item's metadata and converts it to and from an 11-line text form. toString writes the
 * lines that parse reads back, but parse skips the tracker line and leaves preview, trackers and
 * file type null. So a round trip keeps only the scalar fields. srcType is transient, so Java
 * serialization drops it.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.util.Log;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.codec.DecoderException;

import uk.ac.alnerio.daro.plugin.renderer.MBitmap;

public class DAROItem implements Serializable {	
	private static final long serialVersionUID = -2065912744589832175L;
	public enum ServerType { WEB, HTTP, FTP, SQL, ASSET, UNKNOWN }
	public enum ItemType { POSTER, MODEL, UNKNOWN }
	/**
	 * Written as the first line of the text form; parse accepts no other value there.
	 */
	public static final int stringVersionUID = 20130417;
	
	public String posterIdTag;
	public String title;
	public String author;
	public String srcArgs;
	public String comment;
	public String fileType;
    public ItemType type;
	public transient ServerType srcType;
	
	public long size;
	public float version;
	public MBitmap preview;
	public Set<String> supportedTracker;
	public String preferredPlugin;
	
	public DAROItem(String posterIdTag, String title, String author, ServerType srcType, String srcArgs, MBitmap preview, float version, ItemType type, String comment, long size, 
			Set<String> supportedTracker, String fileType, String preferredPlugin) {
		
		// A null posterIdTag or preferredPlugin becomes an empty string; every other argument is
		// stored as given.
		if (posterIdTag != null) this.posterIdTag = posterIdTag;
		else this.posterIdTag = "";
		
		this.title = title;
		
		this.author = author;
		
		this.srcType = srcType;
		
		this.srcArgs = srcArgs;
		
		this.version = version;
		
		//preview
		this.preview = preview;
		
		this.comment = comment;
		
		this.type = type;
		this.size = size;
		
		this.supportedTracker = supportedTracker;
		this.fileType = fileType;
		
		if (preferredPlugin != null) this.preferredPlugin = preferredPlugin;
		else this.preferredPlugin = "";
	}
	
	/**
	 * Expects newline-separated fields, with the first line equal to stringVersionUID; any other
	 * version returns null. Needs exactly 11 lines: index 9 (the supported trackers) is not read
	 * and size comes from index 10. preview, supportedTracker and fileType come back null, and
	 * preferredPlugin "".
	 */
	public static DAROItem parse(String str) throws DecoderException {
		// A field that itself contains a newline adds lines, so the length check fails and null
		// comes back. A first line that is not an integer throws NumberFormatException instead.
		final String[] strarr = str.split("\n");
		
		switch (Integer.parseInt(strarr[0])) {
		case stringVersionUID: {
				Log.i("DAROItem", "Parsing: Found daro qrcode (version "+stringVersionUID+")");
				if (strarr.length == 11) {
					String _posterIdTag = strarr[1];
					String _title = strarr[2];
					String _author = strarr[3];
					// An unknown enum name here or at index 7, or a malformed number at index 6 or
					// 10, throws rather than returning null.
					ServerType _srcType = ServerType.valueOf(strarr[4]);
					String _srcArgs = strarr[5]; 
					float _version = Float.parseFloat(strarr[6]);	
					
					MBitmap _preview = null;
									
					ItemType _type = ItemType.valueOf(strarr[7]);
					String _comment = strarr[8];
					long _size = Long.parseLong(strarr[10]);
					
					return new DAROItem(_posterIdTag, _title, _author,
										_srcType, _srcArgs, _preview, _version, _type, _comment, _size, null, null, null);
				}
				else {
					Log.i("DAROItem", "Wrong length: Expected: 11 | Found: "+strarr.length);
					return null;
				}
			}
		default: return null;
		}
	}
	
	public String getFilename() {
		// For example, tag "abc", version 1 and type POSTER give "abc-1.0.POSTER", since Float
		// prints 1 as 1.0.
		return posterIdTag+"-"+version+"."+type;
	}
	
	@Override
	public String toString() {
		String ret = stringVersionUID+"\n";
		ret += posterIdTag+"\n";
		ret += title+"\n";
		ret += author+"\n";
		// A deserialized item has lost its transient srcType; it is written as UNKNOWN.
		ret += (srcType != null ? srcType : ServerType.UNKNOWN).toString()+"\n";
		ret += srcArgs+"\n";
		ret += Float.toString(version)+"\n";
		
		// type is dereferenced, so it must not be null. The tracker line below is written but
		// parse never reads it.
		ret += type.toString()+"\n";
		ret += comment+"\n";
		ret += (supportedTracker != null ? supportedTracker.toString() : "")+"\n";
		ret += Long.toString(size);
		
		return ret;
	}
}
