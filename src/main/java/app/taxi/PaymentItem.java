/*
 * Holds one payment entry's amount, title, description and image, with empty defaults.
 */
package app.taxi;

import android.graphics.Bitmap;

public class PaymentItem {
		
		public String amount = "0";
		public String title = "";
		public String description = "";
		public Bitmap image = null;
		
		public PaymentItem(){}
	

}
