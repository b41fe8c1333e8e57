/*
 * Shows the People menu: a fixed button that lists all people, and a list of the distinct group
 * names of visible people, each of which opens PeopleListFragment. InitializePeopleGroupsTask
 * loads theme resources, localized texts and the group cursor in the background. It then styles
 * the button, header and list from the menu metrics on the UI thread. onPause records the list's
 * first visible row, and the next init restores it.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.orshow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class PeopleGroupsFragment extends TimedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "PeopleGroupsFragment";
	
  private static final String CAPTION_CONTEXT = "People";

  /**
   * First visible list row, saved in onPause. It is restored and reset to 0 after the list is
   * rebuilt, so 0 means start at the top.
   */
  int scrollPosition = 0;
  
  String disclosureIconPath;
  private ImageLoader imageLoader;
  private DisplayImageOptions imageDisplayOptions;
  Map<String, ThemeVariable> variables;
  JSONObject menuMetrics;
  JSONObject rowMetrics;
  
  public PeopleGroupsFragment() {
  	super();
  	fragmentTag = TAG;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  	return super.onCreateView(inflater, container, savedInstanceState, R.layout.people_groups);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);    
  	setTimedAction("People Groups");
    init();
  }

  @Override
  public void onPause() {
    super.onPause();
    ListView lv = (ListView)parentView.findViewById(android.R.id.list);
    scrollPosition = lv.getFirstVisiblePosition();
  }

  private void init() {
    new InitializePeopleGroupsTask().execute();
  }
  
  /**
   * Called from the background task. It must finish before onPostExecute, which reads the metrics,
   * image loader and icon path set here. The disclosure icon is looked up through the theme
   * variable named by the row metrics' disclosure-icon-variable.
   */
  protected void initResources() {
  	variables = SyncEngine.getThemeVariables(activity);
  	menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
  	rowMetrics = menuMetrics.optJSONObject("row");
  	
  	imageLoader = ImageLoader.getInstance();
  	imageDisplayOptions = ListUtils.getListDisplayImageOptions();
  	
  	disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
  }
  
  @Override
  public void onClick(View v) {
    // All people clicked - no group
    addFragment(new PeopleListFragment());
  }
  
  @Override
  public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aRowId) {
    // The adapter's ids are peopleGroups rowIds, selected as _id, so aRowId finds the group name.
    // That name is passed to PeopleListFragment as groupName, while the All button passes no
    // arguments and so lists everyone.
    Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[] {Long.toString(aRowId)});
    c.moveToFirst();
    
    PeopleListFragment peopleListFragment = new PeopleListFragment();
    Bundle args = new Bundle();
    args.putString("groupName", c.getString(0));
    c.close();
    peopleListFragment.setArguments(args);
    addFragment(peopleListFragment);
  }

  private class InitializePeopleGroupsTask extends AsyncTask<Void, Void, Cursor> {

    String btnAllPeopleText;
    String browseByGroupText;
    
    @Override
    protected Cursor doInBackground(Void... args) {

      setActionBarTitle(SyncEngine.localizeString(activity, "Persons", "Persons", "People"));
      
      initResources();

      btnAllPeopleText = SyncEngine.localizeString(activity, "All %%Persons%%", "All %%Persons%%", "People");
      browseByGroupText = SyncEngine.localizeString(activity, "Browse by %%Group%%", "Browse by %%Group%%", "People");
      
      // Returns one row per group name, with one representative rowId as _id for the cursor
      // adapter. Hidden people, empty names and null names are excluded. For example, group A with
      // two visible people and group B with only hidden people yield a single row, for A.
      return FMDatabase.getDatabase(activity).rawQuery(
          "SELECT pg.rowId as _id, pg.groupName FROM peopleGroups pg INNER JOIN people p ON pg.personId = p.rowId "
              + "WHERE p.hide <> 1 AND groupName IS NOT '' AND groupName IS NOT NULL GROUP BY pg.groupName", null);
    }
    
    @Override
    public void onPostExecute(Cursor c) {
    	LinearLayout.LayoutParams layoutParams;
    	
      // Configure All People Button
      LinearLayout lyoAllPeople = (LinearLayout) findViewById(R.id.btnAllPeople);
      // Reuses the layout params already on the view so their settings are kept. New full-width,
      // wrap-height params are made only when none are set.
      if (lyoAllPeople.getLayoutParams() != null) {
      	layoutParams = (LinearLayout.LayoutParams) lyoAllPeople.getLayoutParams();
      }
      else {
      	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      }
      ListUtils.applyMenuLayout(activity, lyoAllPeople, layoutParams);

      lyoAllPeople.setOnClickListener(PeopleGroupsFragment.this);
      final TextView btnTitle = (TextView) lyoAllPeople.findViewById(R.id.list_complex_title);
      btnTitle.setText(btnAllPeopleText);
      
      final ImageView disclosureIcon = (ImageView)lyoAllPeople.findViewById(R.id.arrow);
      imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

      // Configure Browse by Group header
      RelativeLayout lyoGroupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
      if (lyoGroupsHeader.getLayoutParams() != null) {
        layoutParams = (LinearLayout.LayoutParams) lyoGroupsHeader.getLayoutParams();
      }
      else {
      	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      }
      ListUtils.applyMenuHeaderLayout(activity, lyoGroupsHeader, layoutParams);
      
      TextView groupsHeaderTitle = (TextView)lyoGroupsHeader.findViewById(R.id.list_header_title);
      groupsHeaderTitle.setText(browseByGroupText);
      
      // The header is inset left and right by the item-container padding from the menu metrics,
      // and above and below by the shared vertical menu margin.
      int verticalMargin = ListUtils.getVerticalMenuMargins(activity);
      JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
      layoutParams.setMargins(padding.optInt("left"), verticalMargin,
      												padding.optInt("right"), verticalMargin);
      lyoGroupsHeader.setLayoutParams(layoutParams);
      
      ListUtils.applyMenuMetrics(activity, findViewById(R.id.staticListOptions), menuMetrics.optJSONObject("table"));
      
      // Configure the groups list
      ListView lv = (ListView) findViewById(android.R.id.list);
      lv.setOnItemClickListener(PeopleGroupsFragment.this);
      
      ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
      ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));
      // The adapter takes the cursor from doInBackground and shows the same disclosure icon on
      // every row.
      lv.setAdapter(new MenuCursorAdapter(activity, c, disclosureIconPath));

      // Restores the position saved in onPause only once; the reset keeps a later rebuild from
      // jumping back to it.
      if (scrollPosition > 0) {
        lv.setSelectionFromTop(scrollPosition, 0);
        scrollPosition = 0;
      }     
    }
  }
}
