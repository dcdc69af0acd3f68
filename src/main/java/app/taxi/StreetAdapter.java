/*
 * Supplies the stop rows of the current order held by MainActivity's driverState, so the context
 * given to it must be that activity. getCount decides whether any stops show, and getItem fetches
 * a stop by position. getView labels each row with a letter, gives the last row its own shape,
 * tints rows whose stopEnd is 1 and fills the address lines. An optional text size offset, read
 * from preferences in the constructor, enlarges the two street lines.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.ExTextView;
import solrato.iTaxi.driver.MainActivity;



public class StreetAdapter extends BaseAdapter {
	public int TextSizeOffset = 0;

	public Context context;
	public LayoutInflater inflater;

	public StreetAdapter(Context context, OrderDetails order) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		try {
			// The offset applies only when UseDefConfigFonts is false; ShowTaxoFont must hold an
			// integer, otherwise the offset stays 0.
			if (prefs.getBoolean("UseDefConfigFonts", true) == false) {
				this.TextSizeOffset = Integer.parseInt(prefs.getString("ShowTaxoFont", "0"));
			}
		} catch (Exception e) {
			Log.e("iTaxi1", e.getMessage());
		}
	}

	// кол-во элементов
	@Override
	public int getCount() {
		// Returns 0 when the order's state equals any entry of stopIds, and also when any lookup
		// fails, for example with no current order; otherwise it returns the stop count.
		int res = 0;
		try {
			boolean done = false;
			for (int i = 0; i < ((MainActivity) this.context).driverState.currentOrder.details.stopIds.size(); i++) {
				if (((MainActivity) this.context).driverState.currentOrder.details.stopIds.get(i).equals(((MainActivity) this.context).driverState.currentOrder.state)) {
					done = true;
					break;
				}
			}
			if (done == false) res = ((MainActivity) this.context).driverState.currentOrder.details.stops.size();
		} catch (Exception e) {
			;
		}

		return res;
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		// On failure the boxed 0 is returned, which getView cannot cast to AddressPoint; that
		// exception is caught there and the view comes back unfilled.
		Object res = 0;
		try {
			res = ((MainActivity) this.context).driverState.currentOrder.details.stops.get(position);
		} catch (Exception ee) {

		}
		return res;
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		return position;

	}

	// пункт списка
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			AddressPoint street_unit = (AddressPoint) getItem(position);

			ExTextView first_street;
			TextView second_street;
			TextView num_street;
			TextView comment;

			if (view == null) {
				view = inflater.inflate(R.layout.item_street_unit, parent, false);
				first_street = (ExTextView) view.findViewById(R.id.first_street);
				second_street = (TextView) view.findViewById(R.id.second_street);
				num_street = (TextView) view.findViewById(R.id.num_street);
				comment = (TextView) view.findViewById(R.id.comment);
				// The offset is added only when a row is first inflated, so reused rows do not
				// grow again: a 30 px text with offset 4 becomes 34 px once.
				first_street.setTextSize(TypedValue.COMPLEX_UNIT_PX, first_street.getTextSize() + this.TextSizeOffset);
				second_street.setTextSize(TypedValue.COMPLEX_UNIT_PX, second_street.getTextSize() + this.TextSizeOffset);
			} else {
				first_street = (ExTextView) view.findViewById(R.id.first_street);
				second_street = (TextView) view.findViewById(R.id.second_street);
				num_street = (TextView) view.findViewById(R.id.num_street);
				comment = (TextView) view.findViewById(R.id.comment);
			}
			// Positions 0 to 5 get the letters B to G; later positions get no letter here.
			if (position == 0) num_street.setText("B");
			if (position == 1) num_street.setText("C");
			if (position == 2) num_street.setText("D");
			if (position == 3) num_street.setText("E");
			if (position == 4) num_street.setText("F");
			if (position == 5) num_street.setText("G");

			Drawable drawable;
			// The last row counted by getCount gets the bottom shape, and every other row gets the
			// center shape.
			if (position == getCount() - 1) {
				drawable = context.getResources().getDrawable(R.drawable.street_botom_item, context.getTheme());
			} else {
				drawable = context.getResources().getDrawable(R.drawable.street_center_item, context.getTheme());
			}

			if (street_unit.stopEnd == 1) {
				drawable.setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
			}
			num_street.setBackground(drawable);

			// With homeId 0 the stop is shown by its full address string and comment; otherwise
			// street and house come from separate fields, and a non-empty comment gets a / prefix.
			if (street_unit.homeId == 0) {
				first_street.setText(street_unit.fullAdr);
				second_street.setText("");
				comment.setText(street_unit.comment);
			} else {
				first_street.setText(street_unit.region + " " + street_unit.street);
				if (street_unit.comment.equals("") == false) {
					second_street.setText(street_unit.adminRegion + " " + street_unit.home);
					comment.setText("/ " + street_unit.comment);
				} else {
					second_street.setText(street_unit.adminRegion + " " + street_unit.home);
					comment.setText("");
				}
			}
		} catch (Exception e) {
			ExceptionLogger.appendAndLog(e, new StringBuilder("ErrTaxo:"), "iTaxi");
		}
		return view;
	}

}
