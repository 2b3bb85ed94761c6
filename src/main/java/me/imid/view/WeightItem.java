package me.imid.view;

/**
 * A weight in kg and its date "yyyy-MM-dd...".
 */
public class WeightItem {

	private String date;
	private float weight;

	/**
	 * Nothing is checked here: the date string and the weight are kept exactly as given.
	 */
	public WeightItem(String date, float weight) {
		this.date = date;
		this.weight = weight;
	}

	public String getDate() {
		return date;
	}

	public float getWeight() {
		return weight;
	}
}
