/*
 * Turns a DAROItem into a QR code module grid. The item's source location string is encoded by
 * ZXing at the lowest error-correction level. The resulting byte matrix is copied into a boolean
 * array indexed [row][column], where true marks a dark module. An I/O failure while compressing,
 * or an encoding failure, yields null instead of a grid, so callers must check the result.
 */
package uk.ac.alnerio.daro.core.qr;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import uk.ac.alnerio.daro.core.manifest.DAROItem;

public class QRCreator {

	public static boolean[][] create(DAROItem item) {
		System.out.println("create "+item);

		// compress manifest into ByteArray stream
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    String data = null;
        try {
        	System.out.println("raw data length: "+item.toString().getBytes().length);
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(item.toString().getBytes());
            gos.close();
            byte[] buffer = bos.toByteArray();
            System.out.println("check: length: "+buffer.length);

            // the QR code only carries the source location
            data = item.srcArgs;

        } catch (UnsupportedEncodingException e) {
            System.out.println(e.toString());
            return(null);
		} catch (IOException e) {
			System.out.println(e.toString());
            return(null);
		}
        System.out.println("create: qrmessage:"+data+"\n length: "+data.length());
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        try {
			// Level L gives the most data capacity per symbol and the least damage recovery. The
			// empty hint table leaves character set and symbol version to the encoder's defaults.
			QRCode qrCode = Encoder.encode(data, ErrorCorrectionLevel.L, hints);
			ByteMatrix matrix = qrCode.getMatrix();

			boolean[][] result = new boolean[matrix.getHeight()][matrix.getWidth()];

			for (int h=0; h<matrix.getHeight(); h++) {
	            for (int w=0; w<matrix.getWidth(); w++) {
	            	// ByteMatrix.get takes (x, y), so w and h swap places relative to the result
	            	// array; any nonzero cell counts as dark.
	            	result[h][w] = matrix.get(w,h) > 0;
	            }
	        }
			System.out.println("qrcode created: "+result);
			return result;
		} catch (WriterException e) {
			// Reached when the text cannot be encoded, for example when it is too long for the
			// largest QR version at level L.
			return null;
		}
	}
}
