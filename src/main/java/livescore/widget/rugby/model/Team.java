/*
 * Holds a team's id, name, selection flag and integer type. Converting it to a string yields just
 * the name.
 */
package livescore.widget.rugby.model;

public class Team {
	private String mStrID;
	private String mStrName;
	private boolean mBooSelected;
	private int mIntType;

	public String getID() {
		return mStrID;
	}

	public void setID(String strID) {
		this.mStrID = strID;
	}

	public String getName() {
		return mStrName;
	}

	public void setName(String strName) {
		this.mStrName = strName;
	}

	public boolean getSelected() {
		return mBooSelected;
	}

	public void setSelected(boolean booSelected) {
		this.mBooSelected = booSelected;
	}

	public int getType() {
		return mIntType;
	}

	public void setType(int intType) {
		this.mIntType = intType;
	}

	/**
	 * A team with no name set has a null toString result.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
