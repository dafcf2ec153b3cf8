/*
 * Syncs the tournament, team and membership tables with a remote XML list. Start first loads every
 * existing ID from the database into three maps, then parses the feed and inserts only
 * tournaments, teams and pairs not already known. Existing pairs are loaded as false and flipped
 * to true when the feed lists them again. After the import, any pair still false is deleted. Any
 * failure is logged and reported as false.
 */
package livescore.widget.rugby.dataimport;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import livescore.widget.rugby.R;
import livescore.widget.rugby.helper.DBHelper;
import livescore.widget.rugby.helper.DebugHelper;
import livescore.widget.rugby.helper.GoogleAnalyticsHelper;
import livescore.widget.rugby.helper.ResourceHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TeamImport
{
	/**
	 * Keys are tournament IDs already in the database or inserted during this run. Only the key's
	 * presence is checked.
	 */
	private final HashMap<String, Boolean> tournamentHashtable = new HashMap<String, Boolean>();
	private final HashMap<String, Boolean> teamHashtable = new HashMap<String, Boolean>();
	/**
	 * Keys are tournament ID, pipe, team ID. The value is false for a stored pair the feed has not
	 * yet listed and true once it has, which drives the final deletion.
	 */
	private final HashMap<String, Boolean> teamintournamentHashtable = new HashMap<String, Boolean>();
    private static final String SEPARATOR = "|"; 
	
	/**
	 * FillHashtables must run first, or every row would look new and existing pairs would never be
	 * marked for deletion.
	 */
	public boolean Start()
    {
		FillHashtables();
		return ReadData();
    }

    private boolean ReadData()
    {
    	try
    	{
			//Statistics
			GoogleAnalyticsHelper.TrackRequestEvent(ResourceHelper.getAppContext(), GoogleAnalyticsHelper.IMPORT, "List");

			// Read Data XML
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The feed URL is the domain followed by the relative import path from resources. If
			// the download or parse fails, the code jumps to the catch before any transaction is
			// opened.
			Document doc = db.parse(ResourceHelper.getDomain()+ResourceHelper.getStringResource(R.string.relativepathimport));

            // Begun once the document is read, so that a feed that cannot be read leaves no
            // transaction open on this thread.
            DBHelper.getDB().beginTransaction();
			try
			{
						
				doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName("tournament");
				for (int i = 0; i < nodeList.getLength(); i++)
				{

					Element node = (Element) nodeList.item(i);
					// A tournament element without an id, group or name attribute throws here,
					// which ends the import and returns false.
					String tournamentID = node.getAttributes().getNamedItem("id").getNodeValue();
				
					//Tournament	
					if (!tournamentHashtable.containsKey(tournamentID))
					{
						DBHelper.getDB().insertTournament(tournamentID, node.getAttributes().getNamedItem("group").getNodeValue(), node.getAttributes().getNamedItem("name").getNodeValue());
						tournamentHashtable.put(tournamentID, true);
					}
				
					//Teams
					Node teamNode;
					// Teams are read from the children of the tournament element's first child
					// node.
					for (int j = 0; j < node.getFirstChild().getChildNodes().getLength(); j++)
					{
						teamNode = node.getFirstChild().getChildNodes().item(j);
					
						String teamID = teamNode.getAttributes().getNamedItem("id").getNodeValue();
						if (!teamHashtable.containsKey(teamID))
						{
							DBHelper.getDB().insertTeam(teamID, teamNode.getAttributes().getNamedItem("name").getNodeValue(), false, 0);
							teamHashtable.put(teamID, true);
						}
					
						//TeamInTournament
						if (!teamintournamentHashtable.containsKey(tournamentID+SEPARATOR+teamID))
						{
							DBHelper.getDB().insertTeamInTournament(tournamentID, teamID);
						}
						teamintournamentHashtable.put(tournamentID+SEPARATOR+teamID, true);
					}
				}
			}
			finally
			{
				// Ended whatever went wrong, so that no transaction stays open on this thread.
				DBHelper.getDB().endTransaction();
			}
			
			// Runs only after a full pass over the feed, outside the transaction. A pair the feed
			// did not list, for example a team dropped from a tournament, is still false and gets
			// removed.
			DeleteNotFoundTeamInTournament();
			return true;
        }
        catch (Exception  e)
        {
			DebugHelper.AddException(e, "TeamImport ReadData");
			return false;
        }
    }
    
    private void FillHashtables()
    {
    	//Tournaments
    	Cursor tournaments = DBHelper.getDB().getAllTournaments();
    	while(tournaments.moveToNext())
    	{
    		tournamentHashtable.put(tournaments.getString(0), true);
    	}
    	tournaments.close();
    	//Teams
    	Cursor teams = DBHelper.getDB().getAllTeams();
    	while(teams.moveToNext())
    	{
    		teamHashtable.put(teams.getString(0), true);
    	}
    	teams.close();
    	//TeamIntournament
    	Cursor teamintournaments = DBHelper.getDB().getAllTeamInTournaments();
    	while(teamintournaments.moveToNext())
    	{
    		// Stored as false so that only pairs the feed confirms again escape deletion.
    		teamintournamentHashtable.put(teamintournaments.getString(0)+SEPARATOR+teamintournaments.getString(1), false);
    	}
    	teamintournaments.close();
    }
    
    private void DeleteNotFoundTeamInTournament()
    {
        Set<Map.Entry<String, Boolean>> set = teamintournamentHashtable.entrySet();
        Iterator<Map.Entry<String, Boolean>> i = set.iterator();
        while(i.hasNext())
        {
        	Map.Entry<String, Boolean> teamintournament = i.next();
        	if (!teamintournament.getValue())
        	{
        		// The pipe is escaped because split takes a regex. A key whose IDs themselves
        		// contain a pipe splits into more than two parts and is left alone.
        		String[] split = teamintournament.getKey().split("\\|");
        		if (split.length==2)
        		{
        			DBHelper.getDB().deleteTeamInTournament(split[0], split[1]);
        		}
        	}
        }
    }
}
