/*
 * Answers every GL30 call through one proxy handler. Unlike OpenGL ES, glGetIntegerv writes 4096
 * whatever parameter is asked for, and glGetString gives an empty string instead of the vendor or
 * version text.
 */
package com.normerel.zalsalix.stubs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's OpenGL ES (libGDX's GL20 and GL30) where there is
 * none, as in tests: it draws nothing. glGen and glCreate calls hand out
 * increasing ids, shader and program status queries report success, a
 * framebuffer is complete, other integer queries give 4096, strings are empty,
 * and every call is counted by name. {@link #application()} stands in for the
 * application that keeps the GL's programs.
 */
public final class NullGL implements InvocationHandler {
	public final Map<String, Integer> calls = new HashMap<>();
	public final GL30 gl = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[] { GL30.class },
			this);
	private int nextId = 1;

	/**
	 * A stand-in for the libGDX application where there is none: the GL's shader programs are kept
	 * by application, and this one does nothing else.
	 */
	public static Application application() {
		final Object application = new Object();
		return (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
				new Class<?>[] { Application.class },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(application, args)
						: null);
	}

	public int count(final String name) {
		return this.calls.getOrDefault(name, 0);
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		final String name = method.getName();
		this.calls.merge(name, 1, Integer::sum);
		final Class<?> type = method.getReturnType();
		if (name.startsWith("glGen") || name.startsWith("glCreate")) {
			if (type == int.class) {
				return this.nextId++;
			}
			final IntBuffer ids = (IntBuffer) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				ids.put(ids.position() + i, this.nextId++);
			}
			return null;
		}
		if (name.equals("glCheckFramebufferStatus")) {
			return GL20.GL_FRAMEBUFFER_COMPLETE;
		}
		if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv") || name.equals("glGetIntegerv")) {
			final IntBuffer out = (IntBuffer) args[args.length - 1];
			out.put(out.position(), name.equals("glGetIntegerv") ? 4096 : GL20.GL_TRUE);
			return null;
		}
		if (type == String.class) {
			return "";
		}
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		return null;
	}
}
