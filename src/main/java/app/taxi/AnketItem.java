package app.taxi;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One row of the driver questionnaire (FormAnket, AnketAdapter). Field names follow the
 * questionnaire JSON (typeitem, namefield, resname, is_optional, show_button); strings start empty.
 */
public class AnketItem {
    public String caption = "";
    public String caption2 = "";
    public String nameField = "";
    public String resName = "";
    public String resName2 = "";
    /** header, footer, text, date, group, image, list or list2 */
    public String typeItem = "";
    public String value = "";
    public String hint = "";
    public String mask = "";
    /** image rows: full, foto or pic */
    public String showButton = "";
    /** image picked or shot here and not yet uploaded */
    public String localPath = "";
    public int isOptional = 0;
    /** image download: 0 not started, 1 loading, 2 done */
    public int uploadState = 0;
    public Bitmap bitmap = null;
    public Object viewHolder = null;
    public ArrayList<AnketOption> items = new ArrayList<AnketOption>();
    public ArrayList<AnketOption> items2 = new ArrayList<AnketOption>();
    public ArrayList<AnketOption> filteredOptions = new ArrayList<AnketOption>();
}
