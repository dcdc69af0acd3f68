/*
 * Shows the order cost details from the DetailOrderCostInfo extra on a title-less screen, turning
 * each carriage return into a newline so line breaks display.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import solrato.iTaxi.R;

public class TOrderDetailInfo extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.order_detail_info);


		TextView t	=	(TextView) findViewById(R.id.LabelDetailInfo);
		Bundle extras = getIntent().getExtras();
		// The extras and this string must be present, since replace is called on the result.
		String Detail = extras.getString("DetailOrderCostInfo");
		Detail=Detail.replace("\r", "\n");
		t.setText(Detail);

	}

}
