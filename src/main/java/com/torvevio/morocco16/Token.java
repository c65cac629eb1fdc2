/*
 * A stateless marker whose instances can be created only inside this package.
 */
package com.torvevio.morocco16;

public final class Token {
  private Token() {
  }

  Token(byte a_unused) {
    this();
  }

}
