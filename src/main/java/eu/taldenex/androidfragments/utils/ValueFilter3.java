package eu.taldenex.androidfragments.utils;

/**
 * Filter x-y-z values.
 */
public class ValueFilter3 {
	private final ValueFilter[] filters = new ValueFilter[3];

	/**
	 * 
	 */
	public ValueFilter3() {
		filters[0] = new ValueFilter();
		filters[1] = new ValueFilter();
		filters[2] = new ValueFilter();
	}

	/**
	 * Filter values of Axis x, y, z.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @return filtered value of axis x, y, z.
	 */
	public float[] filter(float x, float y, float z) {
		// A new array on each call: 0 = x, 1 = y, 2 = z, each axis with its own average.
		float[] res = new float[3];
		res[0] = filters[0].filter(x);
		res[1] = filters[1].filter(y);
		res[2] = filters[2].filter(z);
		return res;
	}

	/**
	 * 
	 * @param filtering
	 */
	public void setFiltering(boolean filtering) {
		for (ValueFilter f : filters) {
			// Resetting first makes a re-enabled filter start from a zero average, not a stale
			// one.
			f.reset();
			f.setFiltering(filtering);
		}
	}

	/**
	 * reset all filters to 0.
	 */
	public void reset() {
		filters[0].reset();
		filters[1].reset();
		filters[2].reset();
	}
}
