package com.company.product.direct.util.clazz;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.util.ReflectionUtils;

public class ClassUtils {

	/** Returns the methods declared by the class, its superclasses and its interfaces. */
	public static Method[] getAllMethods(Class<?> clazz) {
		Set<Method> methods = new LinkedHashSet<>();
		for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			methods.addAll(Arrays.asList(type.getDeclaredMethods()));
		}
		for (Class<?> type : org.springframework.util.ClassUtils.getAllInterfacesForClassAsSet(clazz)) {
			methods.addAll(Arrays.asList(type.getDeclaredMethods()));
		}
		return methods.toArray(new Method[0]);
	}

	/** Returns the method of that name and signature from the class or its hierarchy, or null. */
	public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		return ReflectionUtils.findMethod(clazz, name, parameterTypes);
	}
}
