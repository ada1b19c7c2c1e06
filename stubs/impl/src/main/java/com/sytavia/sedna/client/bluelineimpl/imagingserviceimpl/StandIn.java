// Base of the imaging service's implementation stand-ins: keeps the constructor arguments and shows them.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import java.util.Arrays;

abstract class StandIn {

  private final Object[] values;

  StandIn(Object... values) {
    this.values = values;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + Arrays.toString(values);
  }
}
