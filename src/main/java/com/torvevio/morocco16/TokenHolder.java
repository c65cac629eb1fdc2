/*
 * Provides one shared Token, created when this class is initialized.
 */
package com.torvevio.morocco16;

final class TokenHolder {

  public static final Token TOKEN = new Token((byte) 0);
}
