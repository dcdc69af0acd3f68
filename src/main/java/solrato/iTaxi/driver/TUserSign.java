/*
 * Collects a signature to complete an order. onCreate reads the order id and an HTML money text
 * from the intent, gives three buttons the ids 13, 14 and 15, and routes their clicks to
 * MenuAllClick. Id 13 clears the drawn strokes; 14 renders them onto a white bitmap, saves it as a
 * JPEG through the sign view's file helper, queues a sign_user row in the SendFile table and
 * returns RESULT_OK; 15 returns RESULT_CANCELED. Both results carry Pay=false.
 */
package solrato.iTaxi.driver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.taxi.AppConfig;
import app.taxi.DbLogger;
import app.taxi.LocaleContextWrapper;
import app.taxi.OrderDatabase;
import app.taxi.TimeoutCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import solrato.iTaxi.R;

public class TUserSign extends AppCompatActivity {

    /**
     * Replaced by the Order_ID extra in onCreate; if that extra is absent it becomes null and is
     * queued as the text "null".
     */
    public   String    orderId="0";

    public	void	MenuAllClick(View v) {

        // Each button is dispatched on the buttonId set in onCreate; the ids are distinct, so at
        // most one branch acts per click.
        iButtonN1 b=(iButtonN1)v;

        if (b.buttonId==13) {
            iSignImageView m_mySign= findViewById(R.id.iSignImageView1);
            m_mySign.Strokers.clear();
            m_mySign.invalidate();
        }
        if (b.buttonId==14) {
            iSignImageView m_mySign = (iSignImageView)findViewById(R.id.iSignImageView1);
            // No strokes means nothing was signed, so the order cannot be completed and the screen
            // stays open.
            if (m_mySign.Strokers.size()==0) {
                Toast toast = Toast.makeText(this, "Для завершения заказа необходима подпись.", Toast.LENGTH_SHORT);
                toast.show();return;
            }

            // The bitmap matches the view's current size, so stroke coordinates map one to one.
            Bitmap    TempBmp = Bitmap.createBitmap(m_mySign.getWidth(), m_mySign.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas    TempCanvas = new Canvas(TempBmp);

            Paint p = new Paint();
            p.setColor(Color.WHITE);

            p.setColor(Color.BLACK);
            p.setTextSize(Color.BLACK);
            p.setFlags(0);
            p.setStrokeWidth(4);
            p.setAntiAlias(true);


            for (int i = 0; i < m_mySign.Strokers.size(); i++) {
                iSignImageView.SerStroke series = m_mySign.Strokers.get(i);
                // Width is Band times 10, never below 4 pixels. Example: Band 0.2 gives 2, raised
                // to 4; Band 0.7 gives 7.
                float    PB = series.Band*10;
                if (PB < (float)(4)) {
                    p.setStrokeWidth(4);
                } else
                {
                    p.setStrokeWidth(PB);
                }
                TempCanvas.drawLine(series.x, series.y, series.ex, series.ey, p);
            }


            // TempBmp is transparent where nothing was drawn; the copy is filled white and the
            // strokes drawn back on top, so the JPEG, which has no alpha, shows black lines on
            // white.
            Bitmap myPaper = TempBmp.copy(Bitmap.Config.ARGB_8888, true);


            Canvas TN=new Canvas(myPaper);
            TN.drawColor(Color.WHITE);

            TN.drawBitmap(TempBmp, 0, 0, null);
            File m_StoragePath = null;
            try {
                m_StoragePath = m_mySign.CreateSignFile();
                Log.d("iTaxi_Sign", "Path:" + m_StoragePath.getAbsolutePath());
                OutputStream myOutputStream = new FileOutputStream(m_StoragePath);
                // Quality 30 keeps the file small; on any save error the user sees the message and
                // nothing is queued or returned.
                myPaper.compress(Bitmap.CompressFormat.JPEG, 30, myOutputStream);
                myOutputStream.flush();
                myOutputStream.close();
            } catch (Exception e) {
                Log.e("iTaxi_Sign", "Sign save error", e);
                Toast.makeText(this, "Ошибка :"+e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            String	PathJPG =m_StoragePath.getAbsolutePath();

            Log.d("iTaxi", "Path:" + PathJPG);

            String	OrderID=this.orderId+"";
            // The IDDevice column carries AppConfig.lastValue, loaded by the application at start.
            String	SocketToken	=	AppConfig.lastValue;

            OrderDatabase dbHelper= new OrderDatabase(this);
            try {
                // A database error here is only logged; the screen still finishes with RESULT_OK.
                dbHelper.database = dbHelper.dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("NameDoc", "");
                cv.put("TimeReg", new TimeoutCalculator().startTime);
                cv.put("OrderID", OrderID);
                cv.put("IDDevice", SocketToken);
                cv.put("PathFile", PathJPG);
                cv.put("Command", "sign_user");
                cv.put("UUID", "");
                dbHelper.database.insert("SendFile", null, cv);

                dbHelper.database.close();
            }
            catch (SQLiteException ex)  {
                DbLogger.logError(ex, new StringBuilder("Ошибка "), "iTaxi_DB");
            }

            // The caller gets RESULT_OK with Pay=false once the signature file is saved.
            Intent intent = new Intent();
            Bundle bndl=new Bundle();
            bndl.putBoolean("Pay", false);
            intent.putExtras(bndl);
            setResult(RESULT_OK, intent);
            finish();

        }


        if  (((iButtonN1)v).buttonId==15) {

            // Back leaves without saving and reports RESULT_CANCELED, also with Pay=false.
            Intent intent = new Intent();
            Bundle bndl=new Bundle();
            bndl.putBoolean("Pay", false);
            intent.putExtras(bndl);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }

    @Override
    public	void	onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        SharedPreferences    settings=PreferenceManager.getDefaultSharedPreferences(this);

        // The theme is set before setContentView so the layout inflates with it; values other than
        // 1 and 2 keep the default.
        int TypeTheme=Integer.parseInt(settings.getString("UseInthernalTheme", "0"));
        if (TypeTheme==1) setTheme(R.style.BlackTheme);
        if (TypeTheme==2) setTheme(R.style.WhiteTheme);


        try {

        setContentView(R.layout.card_reader_form);

        Toolbar actionBar =  findViewById(R.id.my_toolbar);
        setSupportActionBar(actionBar);


        TMainClassApp    cApp=(TMainClassApp)getApplication();



		iSignImageView m_mySign= (iSignImageView)findViewById(R.id.iSignImageView1);
        m_mySign.Method=1;
        // Prepares the sign view with its prompt text and forces a redraw so the prompt shows
        // before the first stroke.
        m_mySign.StateText="Распишитесь";
        m_mySign.invalidate();

        TextView    StatusLabel=(TextView) findViewById(R.id.ReaderTextStatus);

		try {


            // A failure reading the extras is only logged, so the screen still opens, possibly
            // with an empty status label.
            Bundle    extras = getIntent().getExtras();
            this.orderId = extras.getString("Order_ID");

            String vTXTMoney=extras.getString("TXTMoney");

            // TXTMoney is rendered as HTML, so markup in it is shown formatted.
            StatusLabel.setText(Html.fromHtml(vTXTMoney));

		}
		catch (Exception ex) {
            Log.e("iTaxi", "Конструктор:"+ex.getMessage());
		}




		iButtonN1    ButtonMenu1 =(iButtonN1)findViewById(R.id.ButtonMenu3);
		ButtonMenu1.setIconAndText(R.drawable.a2bm, getResources().getString(R.string.ButtonBack));
		ButtonMenu1.buttonId=15;

		((iButtonN1)findViewById(R.id.ButtonMenu1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});
		((iButtonN1)findViewById(R.id.ButtonMenu2)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});
		((iButtonN1)findViewById(R.id.ButtonMenu3)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});

		iButtonN1    ClearSign= (iButtonN1)findViewById(R.id.ButtonMenu1);
		ClearSign.setIconAndText(R.drawable.a4b, getResources().getString(R.string.ClearSign));
		ClearSign.buttonId=13;

		iButtonN1    EndSign= (iButtonN1)findViewById(R.id.ButtonMenu2);
		EndSign.setIconAndText(R.drawable.a7b, getResources().getString(R.string.Take));
		EndSign.buttonId=14;

	}
	catch (Exception ex) {
			// Any setup error is shown as a toast and the activity stays open, possibly partly
			// built.
			Toast toast = Toast.makeText(this, "Ошибка :"+ex.getMessage(), Toast.LENGTH_SHORT); toast.show();
	}

	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Relies on setSupportActionBar in onCreate having succeeded; otherwise
	        // getSupportActionBar returns null here.
	        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            // Clear the default display options
            actionBar.setDisplayOptions(0);
            // Show the Up (back) arrow
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        // Enable Home button
	        actionBar.setHomeButtonEnabled(true);
	        // Show Title
	        actionBar.setDisplayShowTitleEnabled(true);

	        return true;
	    }

	 
	    @Override
	    public void attachBaseContext(Context newBase) {
	        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	    }
	 
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        // The Up arrow finishes without setting a result, so the caller sees RESULT_CANCELED
	        // with no Pay extra.
	        case android.R.id.home: {
	            finish();
	            break;
	        }
	 
	        default:
	            break;
	        }
	        return super.onOptionsItemSelected(item);
	    }

}
