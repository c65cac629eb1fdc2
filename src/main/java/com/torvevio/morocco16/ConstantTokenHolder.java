/*
 * Provides one shared ConstantToken, created when this class is initialized.
 */
package com.torvevio.morocco16;

final class ConstantTokenHolder {

  public static final ConstantToken TOKEN = new ConstantToken((byte) 0);

}
