/*
 * Rhino class filter that decides which Java classes scripts may see: names ending in
 * jsretvector3d or jsretobj, and classes directly in java.lang, with their nested classes, unless
 * the simple name is in SYSTEM_ACCESS_CLASSES.
 */
package com.zenrotec.coppercubeplayer;

import org.mozilla.javascript.ClassShutter;

final class ClassShutter2 implements ClassShutter {
	private static final String LANG_PACKAGE = "java.lang.";
	private static final String[] SYSTEM_ACCESS_CLASSES = {
		"Runtime", "ProcessBuilder", "Process", "System", "Class", "ClassLoader",
		"Thread", "ThreadGroup", "SecurityManager", "Compiler", "Package",
		"Module", "ModuleLayer", "StackWalker"
	};

	final ScriptingInterface owner;

	ClassShutter2(ScriptingInterface scriptingInterface) {
		this.owner = scriptingInterface;
	}

	public final boolean visibleToScripts(String className) {
		if (className.endsWith("jsretvector3d") || className.endsWith("jsretobj")) {
			return true;
		}

		return isLangValueClass(className);
	}

	private static boolean isLangValueClass(String className) {
		if (!className.startsWith(LANG_PACKAGE)) {
			return false;
		}

		String name = className.substring(LANG_PACKAGE.length());
		// A further dot means a subpackage, so java.lang.reflect.Method is refused.
		if (name.indexOf('.') >= 0) {
			return false;
		}

		// A nested class is judged by its outer class: java.lang.Thread$State reduces to Thread
		// and is refused.
		int nested = name.indexOf('$');
		if (nested >= 0) {
			name = name.substring(0, nested);
		}

		for (int i = 0; i < SYSTEM_ACCESS_CLASSES.length; ++i) {
			if (SYSTEM_ACCESS_CLASSES[i].equals(name)) {
				return false;
			}
		}

		return true;
	}
}
