/*
 * Stands in for the library's object factory in tests. The factory itself is a dynamic proxy whose
 * handler answers each create call with another proxy, backed by a Bean property map, and seeds
 * that map from the call's arguments. Topics, viewpoints and comments are also recorded by GUID,
 * so getObjectWithGUID on the same factory finds them. The state lives in one handler instance, so
 * objects made through separate create() factories never see each other.
 */
package com.renlerex.bcf;

import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponents;
import com.renlerex.bcf.interfaces.IObjectFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-local object factory. The library defines its model only as interfaces (the program's
 * implementations are the presentation plug-in's wrappers), so every model object made here is a
 * proxy that keeps its properties in a map: setX stores X, getX and isX read it back.
 */
final class MapBackedObjectFactory implements InvocationHandler {

    /** Topics, viewpoints and comments made by this factory, by GUID. */
    private final Map<Object, Object> byGuid = new HashMap<>();

    /**
     * Instances come only from create(), which wraps one in a proxy.
     */
    private MapBackedObjectFactory() {
    }

    static IObjectFactory create() {
        return proxy(IObjectFactory.class, new MapBackedObjectFactory());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object's own methods are answered by identity rather than treated as factory calls.
        if (method.getDeclaringClass() == Object.class) {
            return identity(proxy, method, args);
        }
        // Returns null for a GUID never created here; a later object with the same GUID replaces
        // the earlier one, since put overwrites.
        if (method.getName().equals("getObjectWithGUID")) {
            return byGuid.get(args[0]);
        }
        // Every other method is taken to create an object of its return type, so a new factory
        // method needs no change here unless its arguments should be stored.
        Object created = model(method.getReturnType());
        Map<String, Object> p = properties(created);
        // Keys match the getter names without their prefix; for example, TopicGuid is read back by
        // getTopicGuid.
        switch (method.getName()) {
            case "createTopic":
                p.put("Guid", args[0]);
                byGuid.put(args[0], created);
                break;
            case "createViewPoint":
                p.put("Guid", args[0]);
                p.put("TopicGuid", args[1]);
                byGuid.put(args[0], created);
                break;
            case "createComment":
                p.put("Guid", args[0]);
                p.put("TopicId", args[1]);
                p.put("ViewpointId", args[2]);
                byGuid.put(args[0], created);
                break;
            case "createCamera":
                p.put("Orthogonal", args[0]);
                break;
            case "createProject":
                // createProject may be called with no arguments; args is then null and the project
                // starts empty.
                if (args != null) {
                    p.put("ProjectId", args[0]);
                    p.put("ProjectName", args[1]);
                }
                break;
            case "createProjectExtension":
                p.put("Project", args[0]);
                p.put("ExtensionSchema", args[1]);
                break;
            default:
                break;
        }
        return created;
    }

    /**
     * Each call gets a fresh Bean, so every model object has its own property map.
     */
    static <T> T model(Class<T> type) {
        return proxy(type, new Bean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Works only for proxies from model(); for any other proxy the cast fails.
     */
    private static Map<String, Object> properties(Object model) {
        return ((Bean) Proxy.getInvocationHandler(model)).properties;
    }

    /**
     * Equality is by reference and hashing by identity, so objects with equal properties stay
     * distinct as map keys; the remaining Object method, toString, returns the interface's simple
     * name.
     */
    private static Object identity(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return proxy.getClass().getInterfaces()[0].getSimpleName();
        }
    }

    /**
     * A model object of any of the library's interfaces. The viewpoint's components are kept in
     * whichever form they were set (BCF 2.0 gives a list, 2.1 an IComponents) and read back as
     * IComponents; its snapshot is set as "Snapshot" and read as "SnapshotBytes".
     */
    private static final class Bean implements InvocationHandler {

        /**
         * Keyed by property name, which is the method name without its set, get or is prefix.
         */
        private final Map<String, Object> properties = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return identity(proxy, method, args);
            }
            String name = method.getName();
            // Only a getComponents overload taking arguments lands here. A stored IComponents is
            // returned as is, while a stored list is copied into a new IComponents on each call,
            // so adding to that result leaves the stored list unchanged.
            if (name.equals("getComponents") && args != null) {
                Object components = properties.get("Components");
                if (components instanceof IComponents) {
                    return components;
                }
                IComponents result = model(IComponents.class);
                if (components != null) {
                    result.getComponent().addAll((Collection<IComponent>) components);
                }
                return result;
            }
            // A setter with an argument stores it; for example, setCameraViewPoint(p) puts p under
            // CameraViewPoint.
            if (name.startsWith("set") && args != null) {
                properties.put(name.substring(3), args[0]);
                return null;
            }
            // isOrthogonal and getOrthogonal read the same key; a method with no set, get or is
            // prefix answers null.
            String key = name.startsWith("is") ? name.substring(2)
                    : name.startsWith("get") ? name.substring(3) : null;
            if (key == null) {
                return null;
            }
            if (key.equals("SnapshotBytes")) {
                key = "Snapshot";
            }
            Class<?> type = method.getReturnType();
            // An unset List property is created and stored, so elements a caller adds to the
            // returned list are still there on the next get.
            if (!properties.containsKey(key) && type == List.class) {
                properties.put(key, new ArrayList<>());
            }
            Object value = properties.get(key);
            // Unset boolean and double getters answer false and 0.0, since a proxy cannot return
            // null for a primitive return type.
            if (value == null && type == boolean.class) {
                return false;
            }
            if (value == null && type == double.class) {
                return 0.0;
            }
            return value;
        }
    }
}
