/*
 * Orders matches by ascending order number: the difference is negative when the first match's
 * number is smaller.
 */
package livescore.widget.rugby.comparator;

import java.util.Comparator;

import livescore.widget.rugby.model.Match;

public class OrdernumComparator implements Comparator<Match>{

	@Override
	public int compare(Match o1, Match o2) {
		return o1.getOrdernum()-o2.getOrdernum();
	}
	
}
