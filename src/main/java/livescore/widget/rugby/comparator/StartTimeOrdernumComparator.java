/*
 * Orders matches by ascending start-time order key, using that key's own compareTo, so a null key
 * on the left throws.
 */
package livescore.widget.rugby.comparator;

import java.util.Comparator;

import livescore.widget.rugby.model.Match;

public class StartTimeOrdernumComparator implements Comparator<Match> {

	@Override
	public int compare(Match o1, Match o2) {
		return o1.getStartTimeOrdernum().compareTo(o2.getStartTimeOrdernum());
	}

}
