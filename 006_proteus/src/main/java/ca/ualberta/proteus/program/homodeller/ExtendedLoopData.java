/*
 * Holds a loop type string and a map of double values keyed by the 25 FIELD constants.
 */
package ca.ualberta.proteus.program.homodeller;

import java.util.HashMap;
import java.util.Map;

/**
 * Hold extended loop data
 * 
 */
class ExtendedLoopData {
  private String loopType;

  public String getLoopType() {
    return loopType;
  }

  public void setLoopType(String loopType) {
    this.loopType = loopType;
  }

  enum FIELD {
    aa, ac, an, ao, ab, ca, cc, cn, co, cb, na, nc, nn, no, nb, oa, oc, on, oo, ob, ba, bc, bn, bo, bb
  }

  private Map<ExtendedLoopData.FIELD, Double> data = new HashMap<ExtendedLoopData.FIELD, Double>();

  public void setData(ExtendedLoopData.FIELD field, double value) {
    data.put(field, value);
  }

  public Double getData(ExtendedLoopData.FIELD field) {
    Double value = data.get(field);
    // A field that was never set reads back as 0.0, so callers cannot tell it apart from a field
    // stored as 0.0.
    return value != null ? value : 0.0;
  }

}
