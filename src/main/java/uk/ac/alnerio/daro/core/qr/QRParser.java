package uk.ac.alnerio.daro.core.qr;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import uk.ac.alnerio.daro.core.manifest.DAROItem;

public class QRParser {

	/**
	 * Returns null on any failure, such as an invalid URI, bad Base64 or a corrupt gzip stream.
	 */
	public static DAROItem parse(byte[] qrresult) {
	    // parse result, expected to be a URL, optionally followed by an encoded manifest
		try {
	        System.out.println("parse: input data length: "+qrresult.length);
	        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged.
	        String str = new String(qrresult, "ISO-8859-1");

	        Log.i("QRParser","Try to parse following code:\n"+str);

	        // everything after the first line is a Base64-encoded, gzipped manifest
	        String datastr = str.substring(str.indexOf('\n') + 1);
	        // Without a newline, indexOf gives -1 and datastr becomes the whole string, so the -1
	        // check is what picks this branch.
	        if (str.indexOf('\n') == -1 || datastr.isEmpty()) {
	        	// create dummy DAROItem, user can still use it to lookup online version
	        	// (throws on an invalid URI); a trailing newline is not part of the location
	        	str = str.split("\n")[0];
	        	URI.create(str);
	        	if (!str.endsWith(".xml")) {
	        		if (!str.endsWith("/"))
	        			str+="/";
	        		str+="Manifest.xml";
	        	}
	        	return(new DAROItem("<unknown>", "<unknown>", "<unknown>",
	        			DAROItem.ServerType.WEB, str, null, 0.0f,
	        			DAROItem.ItemType.UNKNOWN, "", 0, null, null, null));
	        } else {
	            byte[] data = Base64.decode(datastr, Base64.DEFAULT);
	            System.out.println("parse: data length: "+data.length);
		        
		        GZIPInputStream bis = new GZIPInputStream(new ByteArrayInputStream(data));
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] buffer = new byte[1024];
		        int len;
		        // read returns -1 at end of stream, which ends the loop; closing frees the
		        // inflater's native memory, also after a read error.
		        try {
		        	while((len = bis.read(buffer)) > 0) {
		        		baos.write(buffer, 0, len);
		        	}
		        } finally {
		        	bis.close();
		        }
		        buffer = baos.toByteArray();
		        return(DAROItem.parse(new String(buffer,"ISO-8859-1")));
	        }
		} catch (Exception e) {
			System.out.println("QRParser: read error: "+e);
			e.printStackTrace();
		}
		
		return(null);
	}
	

}
