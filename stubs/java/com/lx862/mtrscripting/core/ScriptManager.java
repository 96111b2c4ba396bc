package com.lx862.mtrscripting.core;

import com.lx862.jcm.mod.scripting.pids.Text;
import com.lx862.mtrscripting.core.api.ClassRule;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.Context;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.ImporterTopLevel;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.NativeJavaClass;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.Scriptable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for JCM's ScriptManager: parses scripts with Rhino into a scope (firing the parse event
 * first, so addons can bind their objects), calls their functions, and keeps the class rules.
 */
public final class ScriptManager {
	public final ParseScriptEvent parseScriptEvent = new ParseScriptEvent();
	private final ClassShutter classShutter = new ClassShutter();
	private final ContextFactory contextFactory = new ContextFactory() {
		@Override
		protected org.mozilla.javascript.Context makeContext() {
			final Context context = new Context(this);
			context.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
			context.getWrapFactory().setJavaPrimitiveWrap(false);
			return context;
		}
	};

	public ClassShutter getClassShutter() {
		return classShutter;
	}

	public Scriptable parse(String contextName, List<String> scripts) {
		return contextFactory.call(context -> {
			final ImporterTopLevel scope = new ImporterTopLevel(context);
			parseScriptEvent.invoke(contextName, (Context) context, scope);
			ScriptableObject.putProperty(scope, "Text", new NativeJavaClass(scope, Text.class));
			for (String script : scripts) {
				context.evaluateString(scope, script, contextName, 1, null);
			}
			return scope;
		});
	}

	public org.mozilla.javascript.Scriptable newObject(Scriptable scope) {
		return contextFactory.call(context -> context.newObject(scope));
	}

	/** Calls a function that the scripts defined, if they did. */
	public void call(Scriptable scope, String functionName, Object... arguments) {
		contextFactory.call(context -> {
			if (ScriptableObject.getProperty(scope, functionName) instanceof Function function) {
				final Object[] wrapped = new Object[arguments.length];
				for (int index = 0; index < arguments.length; index++) {
					wrapped[index] = org.mozilla.javascript.Context.javaToJS(arguments[index], scope);
				}
				function.call(context, scope, scope, wrapped);
			}
			return null;
		});
	}

	public static final class ParseScriptEvent {
		private final List<Listener> listeners = new CopyOnWriteArrayList<>();

		public void register(Listener listener) {
			listeners.add(listener);
		}

		void invoke(String contextName, Context context, Scriptable scope) {
			listeners.forEach(listener -> listener.onParse(contextName, context, scope));
		}

		@FunctionalInterface
		public interface Listener {
			void onParse(String contextName, Context context, Scriptable scope);
		}
	}

	/** The Java classes that scripts are allowed to use. */
	public static final class ClassShutter {
		private final List<ClassRule> rules = new CopyOnWriteArrayList<>();

		public void allowClass(ClassRule[] allowed) {
			rules.addAll(List.of(allowed));
		}

		/**
		 * This stub only collects and queries the rules and never installs them on its Rhino
		 * contexts, so scripts are not limited to allowed classes. In JCM, the class shutter
		 * blocks any class that no rule allows.
		 */
		public boolean isAllowed(String className) {
			return rules.stream().anyMatch(rule -> rule.matches(className));
		}
	}
}
