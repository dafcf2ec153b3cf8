package livescore.widget.rugby.model;

/**
 * Plain holder that, unlike Event and Match, is not Serializable.
 */
public class Team {
	private String mStrID;
	private String mStrName;
	private boolean mBooSelected;
	private int mIntType;

	public String getID() {
		return mStrID;
	}

	public void setID(String mStrID) {
		this.mStrID = mStrID;
	}

	public String getName() {
		return mStrName;
	}

	public void setName(String mStrName) {
		this.mStrName = mStrName;
	}

	public boolean getSelected() {
		return mBooSelected;
	}

	public void setSelected(boolean mBooSelected) {
		this.mBooSelected = mBooSelected;
	}

	public int getType() {
		return mIntType;
	}

	public void setType(int mIntType) {
		this.mIntType = mIntType;
	}

	/**
	 * Shows the name alone, null when none was set.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
