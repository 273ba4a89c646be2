package com.valmelix;

/** Class names as the app had them before wrapping; the same names in this build */
public final class FPReflect {

	private FPReflect() {}

	public static String getSimpleName(Class<?> cls) {
		return cls.getSimpleName();
	}

	public static String getOriginalName(Class<?> cls) {
		return cls.getName();
	}
}
