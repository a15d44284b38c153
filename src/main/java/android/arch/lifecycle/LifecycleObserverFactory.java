/*
 * Turns any lifecycle observer object into a GenericLifecycleObserver. Objects that already
 * implement FullLifecycleObserver or GenericLifecycleObserver are wrapped or returned as they are.
 * Any other class is classified once as reflective (1) or generated-adapter (2), and the result is
 * stored in two static maps shared by every call. Classification first looks for a generated
 * "<Name>_LifecycleAdapter" class in the same package, then for lifecycle methods reported by
 * ClassesInfoCache, then recurses over the superclass and interfaces and gathers their adapter
 * constructors. The maps are plain HashMaps and are not locked here.
 */
package android.arch.lifecycle;


import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LifecycleObserverFactory {

    // Observer types: 1 = reflective callbacks, 2 = generated adapters
    private static Map<Class, Integer> callbackTypes = new HashMap<Class, Integer>();
    /**
     * Holds entries only for classes of type 2, and createObserver relies on the entry being
     * present whenever getObserverType returns 2.
     */
    private static Map<Class, List<Constructor<? extends GeneratedAdapter>>> constructorsByClass = new HashMap<Class, List<Constructor<? extends GeneratedAdapter>>>();

    private static int getObserverType(Class<?> klass) {
        if (callbackTypes.containsKey(klass)) {
            return callbackTypes.get(klass);
        }
        // Resolution can recurse into getObserverType for supertypes, which stores their entries
        // before this class's entry is stored.
        int type = resolveObserverType(klass);

        callbackTypes.put(klass, type);
        return type;
    }

    static GenericLifecycleObserver createObserver(Object object) {
        // FullLifecycleObserver is checked first, so an object that implements both interfaces is
        // wrapped in the adapter and not returned directly.
        if (object instanceof FullLifecycleObserver) {
            return new FullLifecycleObserverAdapter((FullLifecycleObserver) object);
        }
        if (object instanceof GenericLifecycleObserver) {
            return (GenericLifecycleObserver) object;
        }
        final Class<?> klass = object.getClass();
        if (getObserverType(klass) == 2) {
            List<Constructor<? extends GeneratedAdapter>> constructors = constructorsByClass.get(klass);
            // With exactly one constructor a single-adapter observer is used; otherwise one
            // adapter is built per constructor, in list order, and they are combined.
            if (constructors.size() == 1) {
                GeneratedAdapter generatedAdapter = createGeneratedAdapter(
                        constructors.get(0), object);
                return new SingleGeneratedAdapterObserver(generatedAdapter);
            }
            GeneratedAdapter[] adapters = new GeneratedAdapter[constructors.size()];
            for (int i = 0; i < constructors.size(); i++) {
                adapters[i] = createGeneratedAdapter(constructors.get(i), object);
            }
            return new CompositeGeneratedAdaptersObserver(adapters);
        }
        return new ReflectiveGenericLifecycleObserver(object);
    }

    @SuppressWarnings({"unchecked"})
    private static GeneratedAdapter createGeneratedAdapter(Constructor<? extends GeneratedAdapter> constructor, Object object) {
        //noinspection TryWithIdenticalCatches
        try {
            // The constructor is called with the observer as its only argument, which matches the
            // getDeclaredConstructor(klass) lookup that found it.
            return constructor.newInstance(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Constructor<? extends GeneratedAdapter> getGeneratedAdapterConstructor(
            Class<?> klass) {
        //noinspection TryWithIdenticalCatches
        try {
            Package aPackage = klass.getPackage();
            String name = klass.getCanonicalName();
            final String fullPackage = aPackage != null ? aPackage.getName() : "";
            // Example: class Outer.Inner in package com.a has canonical name "com.a.Outer.Inner".
            // Stripping "com.a." gives "Outer.Inner", and replacing dots gives
            // "Outer_Inner_LifecycleAdapter", which is looked up as
            // "com.a.Outer_Inner_LifecycleAdapter". In the default package the whole canonical
            // name is used and no prefix is added.
            String adapterName = (fullPackage.isEmpty() ? name : name.substring(
                    fullPackage.length() + 1)).replace(".", "_") + "_LifecycleAdapter";
            String realPackage = fullPackage.isEmpty() ? adapterName : fullPackage + "." + adapterName;
            final Class<?> aClass = Class.forName(realPackage);
            Constructor declaredConstructor = aClass.getDeclaredConstructor(klass);
            if (!declaredConstructor.isAccessible()) {
                declaredConstructor.setAccessible(true);
            }
            return declaredConstructor;
        } catch (ClassNotFoundException e) {
            // A missing adapter class is not an error: null tells resolveObserverType to try the
            // other checks. An adapter class that lacks the expected constructor is rethrown.
            return null;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isLifecycleObserver(Class<?> klass) {
        return klass != null && LifecycleObserver.class.isAssignableFrom(klass);
    }

    private static int resolveObserverType(Class<?> klass) {
        // Anonymous and local classes have no canonical name, so no adapter name can be built and
        // they fall back to reflection.
        if (klass.getCanonicalName() == null) {
            return 1;
        }

        Constructor<? extends GeneratedAdapter> constructor = getGeneratedAdapterConstructor(klass);
        if (constructor != null) {
            constructorsByClass.put(klass, Collections.<Constructor<? extends GeneratedAdapter>>singletonList(constructor));
            return 2;
        }

        // If the class declares lifecycle methods itself, it is reflective even when its
        // supertypes have generated adapters.
        if (ClassesInfoCache.sInstance.hasLifecycleMethods(klass)) {
            return 1;
        }

        Class<?> superclass = klass.getSuperclass();
        List<Constructor<? extends GeneratedAdapter>> constructors = null;
        if (isLifecycleObserver(superclass)) {
            // If any observer supertype is reflective, the whole class becomes reflective.
            if (getObserverType(superclass) == 1) {
                return 1;
            }
            // The superclass list is copied so that the interfaces' constructors can be appended
            // without changing the superclass's cached list, which may be an immutable singleton.
            constructors = new ArrayList<Constructor<? extends GeneratedAdapter>>(
                    constructorsByClass.get(superclass));
        }

        for (Class<?> intrface : klass.getInterfaces()) {
            if (!isLifecycleObserver(intrface)) {
                continue;
            }
            if (getObserverType(intrface) == 1) {
                return 1;
            }
            if (constructors == null) {
                constructors = new ArrayList<Constructor<? extends GeneratedAdapter>>();
            }
            constructors.addAll(
                    constructorsByClass.get(intrface));
        }
        if (constructors != null) {
            constructorsByClass.put(klass, constructors);
            return 2;
        }

        // No adapter, no own methods and no observer supertype: the class falls back to
        // reflection.
        return 1;
    }
}
