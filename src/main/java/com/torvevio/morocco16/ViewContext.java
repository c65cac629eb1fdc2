package com.torvevio.morocco16;

/**
 * Stand-in for the ad services' view context, which is not rebuilt here: the Disabled*Handler
 * classes only take it as a parameter and never read it, so it holds nothing.
 */
public final class ViewContext {
}
