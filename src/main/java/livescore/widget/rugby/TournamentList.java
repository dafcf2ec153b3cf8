/*
 * Browses tournaments on two levels by reopening itself. Without a "Group" extra it lists
 * tournament groups, and a tap starts this activity again for the tapped group. With a group it
 * lists that group's tournaments, and a tap opens TeamList with the tournament's ID.
 * "OnlySelected" is passed down at every level. At the top level a search box can swap the group
 * list for matching teams, whose selection a tap toggles. The fields lv and tournamentlist are
 * filled once in onCreate and reused to restore the group list.
 */
package livescore.widget.rugby;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class TournamentList extends Activity {

	/**
	 * The one ListView shared by onCreate, the listeners and SetGroupView; each mode swaps its
	 * adapter and click listener.
	 */
	ListView lv;
	/**
	 * Labels read once in onCreate, so SetGroupView can rebuild the list without a new query.
	 */
	String[] tournamentlist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		UIHelper.setRotation(this);
		this.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final EditText search = (EditText) findViewById(R.id.searchText);

		try {
			final boolean onlySelected = getIntent().getBooleanExtra("OnlySelected",
					false);
			Cursor tournaments;
			int column;

			// No group means the top level. column picks the cursor column that holds the label: 0
			// for groups, 2 for the tournaments of a group.
			if (getIntent().getStringExtra("Group") == null) {
				tournaments = DBHelper.getDB().getTournamentGroupsWithTeams(
						onlySelected);
				column = 0;
				if (onlySelected) {
					// When only selected teams are shown, the top level hides the search box; the
					// watcher below is still attached.
					search.setVisibility(View.GONE);
				}
			} else {
				tournaments = DBHelper.getDB().getTournamentsWithTeamsByGroup(
						onlySelected, getIntent().getStringExtra("Group"));
				column = 2;
				search.setVisibility(View.GONE);
			}

			// On an empty cursor the toast shows and the array below ends up with length 0, which
			// gives an empty list.
			if (tournaments.getCount() == 0)
				Toast.makeText(getApplicationContext(),
						ResourceHelper.getStringResource(R.string.emptylist),
						Toast.LENGTH_LONG).show();

			tournaments.moveToFirst();
			// Each row is stored at its own cursor position, so index i of the array holds row i.
			tournamentlist = new String[tournaments.getCount()];

			while (tournaments.isAfterLast() == false) {
				tournamentlist[tournaments.getPosition()] = tournaments
						.getString(column);
				tournaments.moveToNext();
			}
			tournaments.close();

			lv = (ListView) findViewById(R.id.list);
			lv.setTextFilterEnabled(false);
			lv.setItemsCanFocus(true);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			// Starts with the plain list of labels; the search can replace it later.
			SetGroupView();

			// Only the top level gets the tap-opens-group listener and the search; the group level
			// gets the TournamentList-to-TeamList listener instead.
			if (getIntent().getStringExtra("Group") == null) {
				setListener(onlySelected);
				search.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Empty text brings back the label list and its listener, because
						// filtering replaced both. A single character leaves the current list as
						// it is, so filtering starts at two characters.
						if (search.getText().length() == 0) {
							SetGroupView();
							setListener(onlySelected);
						} else if (search.getText().length() == 1) {

						} else {
							// Filter Search
							lv.setOnItemClickListener(new OnItemClickListener() {
								// Items are Team objects only while the filtered adapter is bound;
								// clearing the text puts back both the label adapter and its
								// listener together.
								public void onItemClick(
										AdapterView<?> parent,
										final View view,
										int position, long id) {
									final Team team = (Team) lv
											.getItemAtPosition(position);
									// Toggles and saves the team just as a tap in TeamList does.
									team.setSelected(!team.getSelected());
									DBHelper.getDB().updateTeam(
											team.getID(), team.getSelected(),
											team.getType());
									MatchHelper.ResetSelectedTeams();
									ScoreService.getScoreService()
											.ForceRefresh();
									Toast.makeText(
											getApplicationContext(),
											team.getName()
													+ " "
													+ Message(team.getSelected()),
											Toast.LENGTH_SHORT).show();
								}
							});

							// Uses the same column order as TeamList: ID, name, selected flag,
							// type.
							Cursor teams = DBHelper.getDB().getTeamsSearch(
									search.getText().toString());
							final List<Team> lstTeams = new ArrayList<Team>();

							teams.moveToFirst();
							while (teams.isAfterLast() == false) {
								Team team = new Team();
								team.setID(teams.getString(0));
								team.setName(teams.getString(1));
								team.setSelected(teams.getInt(2) == 1);
								team.setType(teams.getInt(3));
								lstTeams.add(team);
								teams.moveToNext();
							}
							teams.close();

							// Keeps only names that contain the text, ignoring case. For example,
							// "sa" keeps "Crusaders" because "crusaders" contains "sa".
							final List<Team> lstSubTeams = new ArrayList<Team>();
							for (int i = 0; i < lstTeams.size(); i++) {
								if (lstTeams
										.get(i)
										.getName()
										.toLowerCase()
										.contains(
												search.getText().toString()
														.toLowerCase()))
									lstSubTeams.add(lstTeams.get(i));
							}

							lv.setAdapter(new ArrayAdapter<Team>(
									TournamentList.this,
									R.layout.simple_list_item_multiple_choice,
									lstSubTeams));

							// Check marks follow the order of lstSubTeams, so they line up with
							// the rows of the new adapter.
							for (int i = 0; i < lstSubTeams.size(); i++) {
								if (lstSubTeams.get(i).getSelected())
									lv.setItemChecked(i, true);
							}
						}
					}
				});
			} else {
				final String group = getIntent().getStringExtra("Group");
				lv.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						Intent intent = new Intent(TournamentList.this,
								livescore.widget.rugby.TeamList.class);
						intent.putExtra("OnlySelected", onlySelected);

						// Finds the tournament by group and the tapped label, and passes column 0
						// of its first row as the ID to TeamList.
						Cursor tournament = DBHelper.getDB().getTournament(
								group, parent.getItemAtPosition(position)
										.toString());
						tournament.moveToFirst();
						intent.putExtra("ID", tournament.getString(0));
						tournament.close();

						startActivity(intent);
					}
				});
			}
		} catch (SQLiteException ex) {
			// A database error during setup shows a message and leaves the screen as far as it was
			// built.
			Toast.makeText(getApplicationContext(),
					ResourceHelper.getStringResource(R.string.database_error_message),
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		((Ad) findViewById(R.id.adView)).LoadBanner();
	}

	/**
	 * The add-all and remove-all items exist only at the group level, because the menu is inflated
	 * only there.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		try {
			switch (item.getItemId()) {
			case R.id.info:
				Intent intent = new Intent(this,
						livescore.widget.rugby.Help.class);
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
		} catch (SQLiteException ex) {
			Toast.makeText(getApplicationContext(),
					"Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			ret = false;
		}

		return ret;
	}

	/**
	 * Returning false at the top level means no options menu is shown there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;

		if (getIntent().getStringExtra("Group") != null) {
			getMenuInflater().inflate(R.layout.teamlistmenu, menu);
			ret = true;
		}

		return ret;
	}

	/**
	 * Sets the selection of every team in every tournament of the current group in one database
	 * call. The list shows tournaments, so no rows need updating.
	 */
	private void All(final boolean selected, String message) {
		DBHelper.getDB().updateTeamsInTournamentByGroup(
				getIntent().getStringExtra("Group"), selected);
		MatchHelper.ResetSelectedTeams();
		ScoreService.getScoreService().ForceRefresh();
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Rebinds the label list from tournamentlist without a query.
	 */
	private void SetGroupView() {
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1,
				tournamentlist));
	}
	
	/**
	 * Returns the "added" string for a selected team, otherwise "removed".
	 */
	public String Message(boolean selected) {
		return selected ? ResourceHelper.getStringResource(R.string.added) : ResourceHelper
				.getStringResource(R.string.removed);
	}

	/**
	 * A tap reopens this activity with the tapped label as "Group" and passes on onlySelected.
	 */
	public void setListener(final boolean onlySelected) {
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Intent intent = new Intent(TournamentList.this,
						livescore.widget.rugby.TournamentList.class);
				intent.putExtra("OnlySelected", onlySelected);
				intent.putExtra("Group", parent.getItemAtPosition(position)
						.toString());
				startActivity(intent);
			}
		});
	}
}
