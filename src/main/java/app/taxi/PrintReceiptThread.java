/*
 * Runs on its own thread to write a receipt to the form's Bluetooth socket. It sends two fixed
 * byte commands, then the form's receipt template with <br> turned into newlines and @Money@
 * filled in, encoded as UTF-8, then four line feeds. After flushing it waits two seconds before
 * the stream is closed. Failures are logged.
 */
package app.taxi;

import android.util.Log;

import java.io.OutputStream;
import java.math.BigDecimal;

import solrato.iTaxi.driver.TCalcForm;

public class PrintReceiptThread extends Thread {
	public final TCalcForm form;
	
	public void run() {
		 OutputStream os = null;
		 try {
			 Log.d("iTaxi", "Печать чека.");
			 
			 byte[] poytcomand = new byte[]{0x1B,0x4B,0x31};

			 byte[] cc10 = new byte[]{0x1B,0x52,0x41};

			 os = form.bluetoothSocket.getOutputStream();

				String pt = form.patternCheck;
				pt = pt.replace("<br>", "\n");
			 	// The amount is rounded up to two decimals, then printed with Double.toString, so
			 	// 12.341 becomes "12.35" but 12.5 stays "12.5".
			 	pt = pt.replace("@Money@", (new BigDecimal(form.parseAmount()).setScale(2, BigDecimal.ROUND_UP).doubleValue()) + "");

			 String pat = "\nСчет No: ABCDEF28060000005    04-08-2011\n" +
					 "-----------------------------------------" +
					 "\n\n";

			pat += "Total Qty:      2.0\n";

			os.write(poytcomand);

	    	os.write(cc10);
	    	
			
	        os.write(pt.getBytes("UTF-8"));
	        os.write(10);
	        os.write(10);
	        os.write(10);
	        os.write(10);
	        os.flush();
	        // The stream stays open for two seconds after the flush, before finally closes it.
	        Thread.sleep(2000);
	    } catch (Exception e) {
	    	ExceptionLogger.appendAndLog(e, new StringBuilder("Exe BTPrint: "), "iTaxi_CalcForm");
	    } finally {
	    	if (os != null) {
	    		try {
	    			os.close();
	    		} catch (Exception e) {
	    			ExceptionLogger.appendAndLog(e, new StringBuilder("Exe BTPrint: "), "iTaxi_CalcForm");
	    		}
	    	}
	    }
	}
	public PrintReceiptThread(TCalcForm form2) {
		form = form2;
	}
	
}
