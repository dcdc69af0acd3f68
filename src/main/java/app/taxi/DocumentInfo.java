/*
 * Plain holder for a document's name, text, subtitle and optional thumbnail.
 */
package app.taxi;

import android.graphics.Bitmap;

public class DocumentInfo {
	public String name = "";
	public String text = "";
	public String subtitle = "";
	public Bitmap thumbnail = null;
	
}
