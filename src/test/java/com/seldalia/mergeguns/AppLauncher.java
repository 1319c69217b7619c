package com.seldalia.mergeguns;

import android.webkit.JavascriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start of the app on Robolectric, not a test: it does the host's part and acts as the game
 * page. It starts MainActivity, runs past the deferred init, then makes the bridge calls given in
 * -Dcalls ("method|arg|arg;method|arg"), printing each return value; android.util.Log goes to
 * stdout, so every script the SDK sends back shows as MainActivity's "script: ..." line.
 * Run it with: mvn test -Dtest=AppLauncher -Dcalls='setItem|score|42;getItem|score'
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        startApp();
        Object bridge = bridge();
        String calls = System.getProperty("calls", "");
        for (String call : calls.split(";")) {
            if (call.trim().isEmpty()) continue;
            String[] parts = call.trim().split("\\|", -1);
            Object[] args = Arrays.copyOfRange(parts, 1, parts.length);
            Method method = bridgeMethod(bridge, parts[0], args.length);
            Object result = method.invoke(bridge, args);
            System.out.println("call " + call.trim() + " -> " + (method.getReturnType() == void.class ? "(void)" : result));
            for (int i = 0; i < 50; i++) {
                idle(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        }
    }

    private static Method bridgeMethod(Object bridge, String name, int argCount) {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount
                    && method.isAnnotationPresent(JavascriptInterface.class)
                    && Arrays.stream(method.getParameterTypes()).allMatch(t -> t == String.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("the bridge has no " + name + " taking " + argCount + " strings");
    }
}
