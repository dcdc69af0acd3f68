/*
 * Adapts a list of OrderRecord items into the main menu. An item whose limit is 177 is drawn as a
 * robots block with toggle rows, and every other item is drawn as an icon-and-title row.
 * Checkmarks and names in the block come from default SharedPreferences keys for robots 1, 2, 4
 * and 5. Tapping a robot row asks the server to flip that robot's stored state, in XML or JSON
 * depending on AppConfig.format. The preferences are not changed here, so a checkmark changes only
 * after something else updates the key and the list is redrawn. The context must be a
 * MainActivity, because the click listener casts it.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

public class MainMenuAdapter extends BaseAdapter {

    public Context context = null;
    public LayoutInflater inflater = null;
    /**
     * Declared as Object, but getView casts every element to OrderRecord, so any other type throws
     * there.
     */
    public ArrayList<Object> items = null;
    public SharedPreferences prefs = null;

    /**
     * In the robots block this holder is left with null fields, and that null label lets the
     * ordinary branch recognize a recycled block view and replace it.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    public MainMenuAdapter(Context context, ArrayList<Object> items)
    {
        this.context = context;
        this.items = items;
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        OrderRecord item = (OrderRecord)items.get(position);

        // 177 marks the robots block, which has its own layout
        if(item.limit == 177)
        {
            // Inflated fresh on every call and ignoring convertView, so checkmarks and names are
            // reread from preferences each time the block is drawn.
            convertView = inflater.inflate(R.layout.robot_menu, null);
            holder = new ViewHolder();

            LinearLayout r1 = (LinearLayout)convertView.findViewById(R.id.Robot1_menu);
            // All five clickable areas share menuClickListener, which tells them apart by view id.
            r1.setOnClickListener(menuClickListener);

            LinearLayout r2 = (LinearLayout)convertView.findViewById(R.id.Robot2_menu);
            r2.setOnClickListener(menuClickListener);

            LinearLayout r4 = (LinearLayout)convertView.findViewById(R.id.Robot4_menu);
            r4.setOnClickListener(menuClickListener);

            LinearLayout r5 = (LinearLayout)convertView.findViewById(R.id.Robot5_menu);
            r5.setOnClickListener(menuClickListener);

            LinearLayout config = (LinearLayout)convertView.findViewById(R.id.Robot_config);
            config.setOnClickListener(menuClickListener);

            ImageView robot1_icon = (ImageView)convertView.findViewById(R.id.Robot1_check);
            ImageView robot2_icon = (ImageView)convertView.findViewById(R.id.Robot2_check);
            // robot3_icon holds the Robot4 view and robot4_icon the Robot5 view; the preference
            // keys below follow the view ids, not the variable names.
            ImageView robot3_icon = (ImageView)convertView.findViewById(R.id.Robot4_check);
            ImageView robot4_icon = (ImageView)convertView.findViewById(R.id.Robot5_check);

            // A value of 1 means on; a missing key reads as 0, so the row shows check_off.
            if(prefs.getInt("Robot1_enabled", 0) == 1)
            {
                robot1_icon.setImageResource(R.drawable.check_on);
            }
            else
            {
                robot1_icon.setImageResource(R.drawable.check_off);
            }
            if(prefs.getInt("Robot2_enabled", 0) == 1)
            {
                robot2_icon.setImageResource(R.drawable.check_on);
            }
            else
            {
                robot2_icon.setImageResource(R.drawable.check_off);
            }
            if(prefs.getInt("Robot4_enabled", 0) == 1)
            {
                robot3_icon.setImageResource(R.drawable.check_on);
            }
            else
            {
                robot3_icon.setImageResource(R.drawable.check_off);
            }
            if(prefs.getInt("Robot5_enabled", 0) == 1)
            {
                robot4_icon.setImageResource(R.drawable.check_on);
            }
            else
            {
                robot4_icon.setImageResource(R.drawable.check_off);
            }

            TextView robot1_name = (TextView)convertView.findViewById(R.id.Robot1Text);
            TextView robot2_name = (TextView)convertView.findViewById(R.id.Robot2Text);
            TextView robot3_name = (TextView)convertView.findViewById(R.id.Robot4Text);
            TextView robot4_name = (TextView)convertView.findViewById(R.id.Robot5Text);

            // A missing info key shows an empty name.
            robot1_name.setText(prefs.getString("Robot1_info", ""));
            robot2_name.setText(prefs.getString("Robot2_info", ""));
            robot3_name.setText(prefs.getString("Robot4_info", ""));
            robot4_name.setText(prefs.getString("Robot5_info", ""));

            convertView.setTag(holder);
        }
        else
        {
            // A recycled ordinary row is reused; a null view, or a recycled robots block whose
            // holder has no label, is replaced with a freshly inflated row.
            if (convertView == null || ((ViewHolder) convertView.getTag()).label == null) {
                convertView = inflater.inflate(R.layout.item_main_menu, null);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.Robot1_check);
                holder.label = (TextView) convertView.findViewById(R.id.main_menu_textView);

                convertView.setTag(holder);
            }
        }

        holder = (ViewHolder) convertView.getTag();

        // Any exception while filling the row is logged, and the view is returned as it stands.
        try {

            // The robots block's holder has no label or icon, so it is skipped here.
            if(item.limit != 177)
            {
                holder.label.setText(item.title);
                // The drawable is looked up by the resource name stored in item.address.
                holder.icon.setImageResource(context.getResources().getIdentifier(item.address, "drawable", context.getPackageName()));
            }
        }
        catch (Exception ex){
            Log.e("MainMenuAdapter", "Failed to fill menu row " + position, ex);
        }

        return convertView;
    }

    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if(v.getId() == R.id.Robot1_menu)
            {
                // The value sent is the opposite of the stored state; for example Robot1_enabled 1
                // sends 0, and 0 or a missing key sends 1.
                int val = 0;

                if(prefs.getInt("Robot1_enabled", 0) == 1)
                {
                    val = 0;
                }
                else
                {
                    val = 1;
                }

                String xml_data = "";

                // If format is neither "xml" nor "json", xml_data stays empty and the empty string
                // is still passed to sendXmlToServer.
                if(AppConfig.format.equals("xml"))
                    xml_data = "<mdv ver=\"1\" command=\"robot\" TypeRobot_ID=\"1\" is_enebled=\"" + val + "\" />";

                if(AppConfig.format.equals("json"))
                {
                    String body_data = "\"TypeRobot_ID\":\"1\", \"is_enable\":\"" + val + "\" ";
                    // With val 1 this builds { "cmd":"robot", "TypeRobot_ID":"1", "is_enable":"1"
                    // }.
                    xml_data = "{ \"cmd\":\"robot\", " + body_data + "}";
                }

                ((MainActivity)context).sendXmlToServer(xml_data, true, true, TimeUtil.deadlineMillis(15), false);
            }

            // Same toggle as robot 1, using TypeRobot_ID 2 and the Robot2_enabled key.
            if(v.getId() == R.id.Robot2_menu)
            {
                int val = 0;

                if(prefs.getInt("Robot2_enabled", 0) == 1)
                {
                    val = 0;
                }
                else
                {
                    val = 1;
                }

                String xml_data = "";

                if(AppConfig.format.equals("xml"))
                    xml_data = "<mdv ver=\"1\" command=\"robot\" TypeRobot_ID=\"2\" is_enebled=\"" + val + "\" />";

                if(AppConfig.format.equals("json"))
                {
                    String body_data = "\"TypeRobot_ID\":\"2\", \"is_enable\":\"" + val + "\" ";
                    xml_data = "{ \"cmd\":\"robot\", " + body_data + "}";
                }
                ((MainActivity)context).sendXmlToServer(xml_data, true, true, TimeUtil.deadlineMillis(15), false);
            }

            // Same toggle for TypeRobot_ID 3, read from Robot3_enabled; the robots block above
            // attaches no listener to this id.
            if(v.getId() == R.id.Robot3_menu)
            {
                int val = 0;

                if(prefs.getInt("Robot3_enabled", 0) == 1)
                {
                    val = 0;
                }
                else
                {
                    val = 1;
                }

                String xml_data = "";

                if(AppConfig.format.equals("xml"))
                    xml_data = "<mdv ver=\"1\" command=\"robot\" TypeRobot_ID=\"3\" is_enebled=\"" + val + "\" />";

                if(AppConfig.format.equals("json"))
                {
                    String body_data = "\"TypeRobot_ID\":\"3\", \"is_enable\":\"" + val + "\" ";
                    xml_data = "{ \"cmd\":\"robot\", " + body_data + "}";
                }
                ((MainActivity)context).sendXmlToServer(xml_data, true, true, TimeUtil.deadlineMillis(15), false);
            }

            // Same toggle for TypeRobot_ID 4 and the Robot4_enabled key.
            if(v.getId() == R.id.Robot4_menu)
            {
                int val = 0;

                if(prefs.getInt("Robot4_enabled", 0) == 1)
                {
                    val = 0;
                }
                else
                {
                    val = 1;
                }

                String xml_data = "";

                if(AppConfig.format.equals("xml"))
                    xml_data = "<mdv ver=\"1\" command=\"robot\" TypeRobot_ID=\"4\" is_enebled=\"" + val + "\" />";

                if(AppConfig.format.equals("json"))
                {
                    String body_data = "\"TypeRobot_ID\":\"4\", \"is_enable\":\"" + val + "\" ";
                    xml_data = "{ \"cmd\":\"robot\", " + body_data + "}";
                }
                ((MainActivity)context).sendXmlToServer(xml_data, true, true, TimeUtil.deadlineMillis(15), false);
            }

            // Same toggle for TypeRobot_ID 5 and the Robot5_enabled key.
            if(v.getId() == R.id.Robot5_menu)
            {
                int val = 0;

                if(prefs.getInt("Robot5_enabled", 0) == 1)
                {
                    val = 0;
                }
                else
                {
                    val = 1;
                }

                String xml_data = "";

                if(AppConfig.format.equals("xml"))
                    xml_data = "<mdv ver=\"1\" command=\"robot\" TypeRobot_ID=\"5\" is_enebled=\"" + val + "\" />";

                if(AppConfig.format.equals("json"))
                {
                    String body_data = "\"TypeRobot_ID\":\"5\", \"is_enable\":\"" + val + "\" ";
                    xml_data = "{ \"cmd\":\"robot\", " + body_data + "}";
                }
                ((MainActivity)context).sendXmlToServer(xml_data, true, true, TimeUtil.deadlineMillis(15), false);
            }

            // The config row removes dialog 30, then passes 177 to handleMenuItem, the same value
            // that marks the robots item.
            if(v.getId() == R.id.Robot_config)
            {
                ((MainActivity)context).removeDialog(30);

                ((MainActivity)context).handleMenuItem(177);
            }
        }
    };

}
