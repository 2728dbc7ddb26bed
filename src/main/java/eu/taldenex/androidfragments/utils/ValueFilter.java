package eu.taldenex.androidfragments.utils;

/**
 * Filter sequence of values.
 */
class ValueFilter {

	private float prevValue;
	private boolean filtering;

	/**
	 * Initialize previous value.
	 */
	public void reset() {
		// Does not change the filtering flag.
		prevValue = 0;
	}

	/**
	 * Filter given value and store the running average as prev value.
	 * 
	 * @param val
	 * @return Given value minus running average (90% previous average + 10% given value).
	 */
	public float filter(float val) {
		if (filtering) {
			float w1 = 0.9f;
			float w2 = 0.1f;
			// Moving average with weight 0.1; returns val minus it: average 0 and val 10 give
			// average 1 and output 9.
			prevValue = w1 * prevValue + w2 * val;
			val = val - prevValue;
		}
		return val;
	}

	/**
	 * 
	 * @param filtering
	 */
	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}
}
