/*
 * Stand-in for Tauri's Invoke (the host that loads Tauri plug-ins is not served): one command call
 * from the page. The host builds it from the command's JSON arguments; the plug-in reads them with
 * parseArgs(Class) and answers once with resolve(data)/resolve() or reject(message). The host reads the
 * answer with await(), data() and error().
 */
package app.tauri.plugin;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoke {
    private final String args;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile JSObject data;
    private volatile String error;

    public Invoke(String args) {
        this.args = args;
    }

    /** A new instance of the @InvokeArg class, each JSON argument set through its setter. */
    public <T> T parseArgs(Class<T> type) {
        try {
            JSONObject json = new JSONObject(args == null || args.isEmpty() ? "{}" : args);
            T target = type.getDeclaredConstructor().newInstance();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (Method method : type.getMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (method.getName().equals(setter) && params.length == 1
                            && !(json.isNull(key) && params[0].isPrimitive())) {
                        method.invoke(target, value(json, key, params[0]));
                    }
                }
            }
            return target;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalArgumentException("invalid args for " + type.getSimpleName() + ": " + e, e);
        }
    }

    private static Object value(JSONObject json, String key, Class<?> type) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return json.getBoolean(key);
        }
        if (type == int.class || type == Integer.class) {
            return json.getInt(key);
        }
        if (type == long.class || type == Long.class) {
            return json.getLong(key);
        }
        if (type == double.class || type == Double.class) {
            return json.getDouble(key);
        }
        if (type == String.class) {
            return json.getString(key);
        }
        return json.get(key);
    }

    /** Rejects the call with a message. */
    public synchronized void reject(String message) {
        if (answered.getCount() > 0) {
            error = message;
            answered.countDown();
        }
    }

    /** Resolves the call without data. */
    public void resolve() {
        resolve(new JSObject());
    }

    /** Resolves the call with data. */
    public synchronized void resolve(JSObject result) {
        if (answered.getCount() > 0) {
            data = result;
            answered.countDown();
        }
    }

    /** Waits for the answer; false when none came in time. */
    public boolean await(long millis) throws InterruptedException {
        return answered.await(millis, TimeUnit.MILLISECONDS);
    }

    /** The resolved data, or null. */
    public JSObject data() {
        return data;
    }

    /** The rejection message, or null. */
    public String error() {
        return error;
    }
}
