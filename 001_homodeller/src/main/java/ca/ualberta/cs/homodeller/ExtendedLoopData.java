package ca.ualberta.cs.homodeller;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazy data object for storing exposures for every possible combination of
 * atom types (assuming no duplication of data) to avoid having to store data
 * at the atom level
 * 
 *
 */
class ExtendedLoopData {
	/**
	 * There is one constant per ordered pair of the type letters a, c, n, o and b, giving 5 x 5 =
	 * 25 fields.
	 */
	enum FIELD {
		aa, ac, an, ao, ab,
		ca, cc, cn, co, cb,
		na, nc, nn, no, nb,
		oa, oc, on, oo, ob,
		ba, bc, bn, bo, bb,
	}

	private String loopType;

	private Map<FIELD, Double> data = new HashMap<FIELD, Double>();

	public String getLoopType() {
		return loopType;
	}

	public void setLoopType(String loopType) {
		this.loopType = loopType;
	}

	public void setData(FIELD field, double value) {
		data.put(field, value);
	}

	public Double getData(FIELD field) {
		Double value = data.get(field);
		// Unset fields read as 0.0, never null.
		return value != null ? value : 0.0;
	}
}
