/*
 * Shows the teams of one tournament as a checkable list and saves each check or uncheck straight
 * to the database. onCreate reads the teams for the intent's "ID" extra, filtered by
 * "OnlySelected", into Team objects. It binds them to a multiple-choice ListView and pre-checks
 * those already selected. A tap flips one team, while the add-all and remove-all menu items use
 * All to set every team of the tournament at once. After each change,
 * MatchHelper.ResetSelectedTeams and ScoreService ForceRefresh run so that later reads reflect the
 * new choice.
 */
package livescore.widget.rugby;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.AdHelper;
import livescore.widget.rugby.helper.DBHelper;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.UIHelper;
import livescore.widget.rugby.model.Team;

public class TeamList extends Activity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        UIHelper.setRotation(this);
	    // Keeps the soft keyboard closed when the screen opens.
	    this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    final EditText search = (EditText) findViewById(R.id.searchText);
	    // The shared list layout has a search box, but this screen does not filter, so the box is
	    // removed from the layout.
	    search.setVisibility(View.GONE);
	    
	    // The cursor is read by position below: column 0 ID, 1 name, 2 selected flag, 3 type.
	    Cursor teams =  DBHelper.getDB().getTeamsByTournament(getIntent().getBooleanExtra("OnlySelected", false), getIntent().getStringExtra("ID"));
        // With no rows, isAfterLast is already true after this call, so the loop below is skipped
        // and only the empty-list toast shows.
        teams.moveToFirst();
        
        final List<Team> lstTeams = new ArrayList<Team>();
        
        if(teams.getCount() == 0)
        	Toast.makeText(getApplicationContext(), ResourceHelper.getStringResource(R.string.emptylist), Toast.LENGTH_LONG).show();
        
        while(teams.isAfterLast() == false)
        {
        	Team team = new Team();
        	team.setID(teams.getString(0));
        	team.setName(teams.getString(1));
        	// Only the value 1 counts as selected; 0 or any other number leaves the team
        	// unselected.
        	team.setSelected(teams.getInt(2) == 1);
        	team.setType(teams.getInt(3));
        	lstTeams.add(team);
        	teams.moveToNext();
        }
        teams.close();
        
		final ListView lv = (ListView) findViewById(R.id.list);
		// ArrayAdapter shows each Team through its toString and keeps lstTeams as its backing
		// list, so rows and list entries share the same objects.
		lv.setAdapter(new ArrayAdapter<Team>(this, R.layout.simple_list_item_multiple_choice, lstTeams));
		lv.setItemsCanFocus(true);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Check marks are set by index, so i must follow the same order as lstTeams in the
		// adapter.
		int i = 0;
		for (Team t : lstTeams) 
		{
			if(t.getSelected())
				lv.setItemChecked(i, true); 
			
			i++;
		}	
		
        lv.setOnItemClickListener(new OnItemClickListener() {
  		    public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
  		    {
  		        final Team team = (Team) lv.getItemAtPosition(position);
  		        // The ListView toggles its own check mark on a tap; flipping the Team flag here
  		        // keeps the model in step with that mark.
  		        team.setSelected(!team.getSelected()); 
  		        
		  	    DBHelper.getDB().updateTeam(team.getID(), team.getSelected(), team.getType());  
		        MatchHelper.ResetSelectedTeams();
		        ScoreService.getScoreService().ForceRefresh();
		      	// lstTeams.get(position) is the same object as team, so the name and the new state
		      	// match.
		      	Toast.makeText(getApplicationContext(), lstTeams.get(position).getName() + " " + Message(team.getSelected()), Toast.LENGTH_SHORT).show();
		      	
		      	// Inside the anonymous listener, this is the listener, so getTeamList supplies the
		      	// activity instead.
		      	AdHelper.ShowInterstitial(getTeamList());
  		    }
  		});
    }
    
    /**
     * Returns the activity itself for code in inner classes that needs it.
     */
    public TeamList getTeamList() 
    {
        return this;
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();
		((Ad) findViewById(R.id.adView)).LoadBanner();
	}
    
    /**
     * A SQLiteException from All is shown as a toast, and the method then returns false instead of
     * crashing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret = true;
        
        try
        {
        	switch (item.getItemId()) 
        	{
        	case R.id.info:
        		Intent intent = new Intent(this, livescore.widget.rugby.Help.class);
        		startActivity(intent);
        		break;
        	case R.id.add_all:
        		All(true, ResourceHelper.getStringResource(R.string.added_all));
        		AdHelper.ShowInterstitial(this);
        		break;
        		
        	case R.id.remove_all:
        		All(false, ResourceHelper.getStringResource(R.string.removed_all));
        		AdHelper.ShowInterstitial(this);
        		break;
        	default:
        		ret = super.onOptionsItemSelected(item);
        		break;
        	}
        }
        catch(SQLiteException ex)
        {
        	Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        	ret = false;
        }

        return ret;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getMenuInflater().inflate(R.layout.teamlistmenu, menu);
	    return true;
	}

    
    /**
     * Updates the database first; if that throws, no row or check mark changes. Then it mirrors
     * the flag on every Team and check mark, so the list matches without a reload.
     */
    private void All(final boolean selected, String message)
    {
    	final ListView lv = (ListView) findViewById(R.id.list);
    	DBHelper.getDB().updateTeamsInTournament(getIntent().getStringExtra("ID"), selected);
    	 
    	for(int i = 0; i < lv.getCount(); i++)
    	{
    		Team team = (Team)lv.getItemAtPosition(i);
    		team.setSelected(selected);
    		lv.setItemChecked(i, selected);
    	}
    	
    	MatchHelper.ResetSelectedTeams();
    	ScoreService.getScoreService().ForceRefresh();
    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();	
    }

    /**
     * Builds the suffix of the tap toast: the "added" string when selected, otherwise "removed".
     */
    public String Message(boolean selected)
    {
    	return selected ? ResourceHelper.getStringResource(R.string.added) : ResourceHelper.getStringResource(R.string.removed);
    }
}
