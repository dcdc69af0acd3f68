/*
 * Collects one photo for each task of a photo-control job and queues the photos for sending.
 * onCreateView wires three buttons and reads the task XML from the "TaskFotoControl" preference.
 * If that is empty it falls back to config file 5, and if that is empty too it uses a built-in
 * single-task default; each child element becomes a PaymentItem in photos. Tapping a row stores
 * its index in selPhoto and asks the activity for dialog 26. onActivityResult then turns the image
 * at the "FotoURL" path into a thumbnail and a cached JPEG for that row. Button 1 queues the files
 * once every row has one, and button 2 deletes them.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.iButtonN1;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


public class PhotoControlFragment extends Fragment
{
	public View rootView = null;
	public Activity activity = null;  
	/**
	 * Holds only PaymentItem objects; every read casts back to that type. The adapter shares this
	 * same list.
	 */
	public ArrayList<Object> photos = new ArrayList<Object>();
	public PhotoListAdapter adapter = null;
	/**
	 * Replaced by the task's UUID attribute when that attribute is non-empty. It is sent as the
	 * note of every queued file, so all files of one task carry the same value.
	 */
	public String taskUuid = newUuid();
	/**
	 * Stays -1 until a row is tapped. A result that arrives before any tap makes photos.get throw,
	 * and the exception is logged.
	 */
	public int selPhoto = -1;
	  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	rootView = inflater.inflate(R.layout.form_foto_control, container, false);
    	// The slots map 1 to left, 2 to center and 3 to right. Their command ids become buttonId,
    	// and onButtonClick acts only on 1 and 2.
    	setupButton(1, 1, R.drawable.a7b, getResources().getString(R.string.Take));
    	setupButton(2, 2, R.drawable.a4b, getResources().getString(R.string.Close));
    	setupButton(3, 200 , R.drawable.map_bm, ((MainActivity)activity).getExternalMapName());  
    	((iButtonN1)rootView.findViewById(R.id.RigthButton)).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				onButtonClick(v);
			}
		});
    	((iButtonN1)rootView.findViewById(R.id.CenterButton)).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				onButtonClick(v);
			}
		}); 
    	iButtonN1 leftButton = ((iButtonN1)rootView.findViewById(R.id.LeftButton));
    	leftButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				onButtonClick(v);
			}
		});
    	// When PortSendFile is "0", the left button's id becomes -1 and its icon and text are
    	// cleared, so tapping it matches no branch in onButtonClick.
    	if(PreferenceManager.getDefaultSharedPreferences(activity).getString("PortSendFile", "").equals("0"))
    	{
    		Toast.makeText(activity, R.string.AlarmFoto2, Toast.LENGTH_LONG).show();
    		leftButton.buttonId = -1;
    		iButtonN1 button;
    		if ((button = ((iButtonN1) rootView.findViewById(R.id.LeftButton))) != null)
    		{
    			button.setIconAndText(0, "");
    			button.buttonId = -1;
    		}
    	}
    	String Task = PreferenceManager.getDefaultSharedPreferences(activity).getString("TaskFotoControl", "");
    	if(Task.equals(""))
    	{
    		Task = ((MainActivity)activity).dbHelper.getConfFile(5);
    		if(Task.equals(""))
    			Task = "<mdv ver=\"1\" command=\"fotocontrol\" UUID=\"\"><Task ID=\"1\" Name=\"" + getString(R.string.AlarmFoto5) + "\" /></mdv>";
    	}
    	photos.clear();
		// parser errors only print their stack trace and skip the task list
		parseTask:
		try	
		{
			InputSource src = new InputSource();
			src.setCharacterStream(new StringReader(Task));
			Document xmlParse;
	    	try
	    	{
	    		xmlParse = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src);
	    	}
	    	catch (SAXException e)
			{
				e.printStackTrace();
				break parseTask;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break parseTask;
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				break parseTask;
			}
			Element itemsElement = xmlParse.getDocumentElement();
			// The root element must have a UUID attribute. Without it, a NullPointerException
			// reaches the outer catch, leaving photos empty and the constructed taskUuid in place.
			taskUuid = itemsElement.getAttributes().getNamedItem("UUID").getNodeValue();
			if(taskUuid.equals(""))
				taskUuid = newUuid();
			NodeList itemsList = itemsElement.getChildNodes();
			for(int k=0; k<itemsList.getLength();k++)
			{    
			    Node item = itemsList.item(k); 
			    // Any element child counts, whatever its tag name; text and whitespace nodes are
			    // skipped.
			    if(item.getNodeType() != Node.ELEMENT_NODE)
			    	continue;
			    PaymentItem photo = new PaymentItem();
	    		// The task ID goes into amount and the task name into title. Later, description
	    		// holds the cached file path and image holds the thumbnail.
	    		photo.amount = item.getAttributes().getNamedItem("ID").getNodeValue();
	    		photo.title = item.getAttributes().getNamedItem("Name").getNodeValue();
	    		photos.add(photo);
			}

		} catch (Exception e)
		{
			ExceptionLogger.appendAndLog(e, new StringBuilder("\u041e\u0448\u0438\u0431\u043a\u0430:"), "iTaxi");
		}
		Log.d("iTaxi","FRAGMENT CREATE");
		// For each task ID, the path and preview are restored from keys suffixed with that ID. A
		// failure for one item is ignored and the loop moves on to the next.
		if(savedInstanceState != null)
		{
			Log.d("iTaxi","FRAGMENT CREATE savedInstanceState!=null");
			for(int i = 0; i<photos.size(); i++)
			{
				PaymentItem photo = (PaymentItem)photos.get(i);
				try
				{
					photo.description = savedInstanceState.getString("ImagePath" + photo.amount);
					photo.image = (Bitmap) savedInstanceState.getParcelable("ImagePrev" + photo.amount);
				} catch (Exception e)
				{	
				}
			}
		}
		ListView view = (ListView) rootView.findViewById(R.id.listView_foto_control);
		adapter = new PhotoListAdapter(activity, photos); 
		view.setAdapter(adapter);
		view.setOnItemClickListener(ItemClickListener);
    	return rootView;
    }
    
    public android.widget.AdapterView.OnItemClickListener ItemClickListener = new android.widget.AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			try 
			{
				// Set before the dialog opens, so onActivityResult knows which row the picture
				// belongs to.
				selPhoto = position;
				((MainActivity)activity).showDialog(26);
			} catch (Exception ex)
			{
				Log.e("iTaxi", ex.getMessage());
			}
		}
	};

	/**
	 * Any buttonNumber other than 1, 2 or 3 leaves button null, and nothing changes.
	 */
	public final void setupButton(int buttonNumber, int command, int colorImg, String Text)
	{
		iButtonN1 button = null;
		if (buttonNumber == 1)
			button = (iButtonN1) rootView.findViewById(R.id.LeftButton);
		if (buttonNumber == 2)
			button = (iButtonN1) rootView.findViewById(R.id.CenterButton);
		if (buttonNumber == 3)
			button = (iButtonN1) rootView.findViewById(R.id.RigthButton);
		if (button != null)
		{
			button.iconResId = colorImg;
			button.pressed = false;
			button.setText(Text);
			button.invalidate();
			button.buttonId = command;
		}
	}
    
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // postRotate turns clockwise by the given degrees. For 90 and 270 the result has width and
        // height swapped, and filter=true smooths the resampling.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                                   matrix, true);
    }
    
    @Override
    public void onActivityResult(int resultCode, int commandId, Intent data)
    {
    	// The first argument is the one the framework passes as the request code, and 5 selects
    	// the photo capture. The second is then compared with RESULT_OK.
    	if (resultCode == 5)
    	{
    		if (commandId == Activity.RESULT_OK)
    		{
            	try
            	{
            		PaymentItem photo = (PaymentItem)photos.get(selPhoto);
            		Uri selectedImage = Uri.parse(PreferenceManager.getDefaultSharedPreferences(activity).getString("FotoURL", ""));
            		File ph = new File(selectedImage.getPath());
            		ExifInterface exif = new ExifInterface(selectedImage.getPath());
            		// A missing tag gives ORIENTATION_UNDEFINED. Only the 90, 180 and 270 cases
            		// rotate; any other value, including flipped orientations, leaves the bitmap
            		// unchanged.
            		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inJustDecodeBounds = false;
                    // A sample size of 1 decodes the image at full resolution.
                    options.inSampleSize = 1; 
                    options.inPurgeable = true;
            	    Bitmap bitMap = BitmapFactory.decodeFile(selectedImage.getPath(),options);
            	    switch(rotation)
            	    {
				        case ExifInterface.ORIENTATION_ROTATE_90:
				            bitMap = rotateBitmap(bitMap, 90);
				            break;
				        case ExifInterface.ORIENTATION_ROTATE_180:
				            bitMap = rotateBitmap(bitMap, 180);
				            break;
				        case ExifInterface.ORIENTATION_ROTATE_270:
				            bitMap = rotateBitmap(bitMap, 270);
				            break;
			        }
            	    // The size is chosen after rotation and the source aspect ratio is ignored.
            	    // For example, 4000x3000 becomes 800x600, while 3000x4000 and a square
            	    // 3000x3000 both become 600x800.
            	    if(bitMap.getWidth()>bitMap.getHeight())
	            	    bitMap = Bitmap.createScaledBitmap(bitMap, 800, 600, false);
            	    else
	            	    bitMap = Bitmap.createScaledBitmap(bitMap, 600, 800, false);
            	    // A 200x200 preview is made from the 800-pixel image. It is a separate bitmap
            	    // because its size differs, so it stays valid after the recycle below.
            	    photo.image = Bitmap.createScaledBitmap(bitMap, 200, 200, false);
            	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	    // Compressed to JPEG at quality 90 in memory, then written in one go to the
            	    // cache file.
            	    bitMap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					String basename = UUID.randomUUID().toString();
					// A random file name gives every capture a new file; taking a new picture for
					// the same row replaces only the path stored on the item.
					String destFile = activity.getCacheDir().getAbsoluteFile() + "/" + basename + ".jpeg";
            	    FileOutputStream fOut;
					fOut = new FileOutputStream(destFile);
            	    bos.writeTo(fOut);
            	    fOut.flush();
            	    fOut.close();
            	    // A non-empty description marks the row as done, both for the adapter's
            	    // display and for the check under button 1.
            	    photo.description = destFile;
            	    bitMap.recycle();
            	    adapter.notifyDataSetChanged();
            	} catch (Exception ex)
            	{
            		ExceptionLogger.appendAndLog(ex, new StringBuilder("\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043d\u0432\u0435\u0440\u0442\u0430\u0446\u0438\u0438 \u0444\u043e\u0442\u043e:"), "iTaxi");
            	}
    		}
    	}
    } 
    
	// random UUID with the dashes removed
	public String newUuid() {
		StringBuilder b = new StringBuilder(UUID.randomUUID().toString());
		int i;
		// A UUID string never starts with '-', so the loop removes all four dashes, leaving 32
		// characters out of 36.
		while((i = b.indexOf("-")) > 0) {
			b.deleteCharAt(i);
		}
		return b.toString();
	}

    public void onButtonClick(View view)
	{
    	iButtonN1 b = (iButtonN1) view;
		Log.d("iTaxi", "\u041d\u0430\u0436\u0430\u0442\u0430 \u043a\u043d\u043e\u043f\u043a\u0430=>" + b.buttonId);
		// Every row must have a file first. One empty path shows a toast and queues nothing.
		if (b.buttonId == 1)
		{
			for(int i = 0; i<photos.size(); i++)
			{
				PaymentItem photo = (PaymentItem)photos.get(i);
				if(photo.description.equals(""))
				{
					Toast.makeText(activity, R.string.AlarmFoto1, Toast.LENGTH_LONG).show();
					return;
				}
			}
			MessageInfo msg = null;
			// Each photo becomes a "photo_control" message with its path, the task UUID,
			// AppConfig.lastValue and the task ID. A failure is logged for that item and the loop
			// continues.
			for(int i = 0; i<photos.size(); i++)
			{
				PaymentItem photo = (PaymentItem)photos.get(i);
	    		try 
	    	    {
	        		msg = new MessageInfo();
	        		msg.version = "photo_control";
	        		msg.text = photo.description;
					msg.note = taskUuid;
					msg.extra = AppConfig.lastValue;
	        		msg.status = photo.amount;
	        		((MainActivity)activity).dbHelper.addSendFile(msg);
	        	} catch (Exception ex)
	    			{
        			Log.e("iTaxi", "\u041e\u0448\u0438\u0431\u043a\u0430 :" + ex.getMessage());
        			Log.e("iTaxi", "PathFile:" + msg.text + " UUID:" + msg.note + " IDDevice:" + msg.extra + " OrderID:" + msg.status);
	    		}
			}
	    	((MainActivity)activity).counter = -1;
	    	((MainActivity)activity).refreshScreen(false);
		}
		// Deletes every captured file. File.delete returns false without throwing for a missing
		// file, so rows without a photo are harmless.
		if (b.buttonId == 2)
		{
			for(int i = 0; i<photos.size(); i++)
			{
				PaymentItem photo = (PaymentItem)photos.get(i);
	    		try 
	    	    {
	        		new File(photo.description).delete();
	        	} catch (Exception ex)
	    			{
        			ExceptionLogger.appendAndLog(ex, new StringBuilder("\u041e\u0448\u0438\u0431\u043a\u0430 :"), "iTaxi");
	    		}
			}
			((MainActivity)activity).counter = -1;
	    	((MainActivity)activity).refreshScreen(false);
		}
	}
    
	@Override
	public void onDestroy()
	{
	    // Removes every child of rootView's parent container, not only rootView itself, before the
	    // fragment is destroyed.
	    View p = (View) rootView.getParent();
	    if(p != null)
	        ((ViewGroup)p).removeAllViews();
	    super.onDestroy();  
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

	}
}
