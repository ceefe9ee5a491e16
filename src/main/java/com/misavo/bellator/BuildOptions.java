package com.misavo.bellator;

/**
 * Compile-time switches. Code behind a false constant can be dropped at build time.
 */
public final class BuildOptions
{
	/** Whether debugging features are enabled. */
	public static final boolean DEBUG = false;

	/** Whether the build starts out activated. */
	public static final boolean PREACTIVATED = false;
}
