/*
 * A stateless marker whose instances can be created only inside this package.
 */
package com.torvevio.morocco16;

public final class ConstantToken {
  private ConstantToken() {
  }

  ConstantToken(byte a_unused) {
    this();
  }
}
