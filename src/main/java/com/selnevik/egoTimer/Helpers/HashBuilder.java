/*
 * Builds an int hash step by step: each append multiplies the running value by the multiplier and
 * adds the given value, and overflow wraps silently. Zero or even seeds and multipliers are
 * rejected.
 */
package com.selnevik.egoTimer.Helpers;

public class HashBuilder {
  private int hashCode = 0;
  private final int multiplier;

  public HashBuilder(int initialValue, int multiplier) {
    if (initialValue == 0) {
      throw new IllegalArgumentException("HashCodeBuilder requires a non zero initial value");
    } else if (initialValue % 2 == 0) {
      throw new IllegalArgumentException("HashCodeBuilder requires an odd initial value");
    } else if(multiplier == 0) {
      throw new IllegalArgumentException("HashCodeBuilder requires a non zero multiplier");
    } else if(multiplier % 2 == 0) {
      throw new IllegalArgumentException("HashCodeBuilder requires an odd multiplier");
    } else {
      this.multiplier = multiplier;
      this.hashCode = initialValue;
    }
  }

  public int getHashCode() {
    return this.hashCode;
  }

  /**
   * Example: seed 17, multiplier 37, append(5) gives 17 * 37 + 5 = 634.
   */
  public HashBuilder append(int hash) {
    this.hashCode = hashCode * multiplier + hash;
    return this;
  }
}
