/*
 * Stand-in for the host's micro-service dispatcher (kd.bos.servicehelper.DispatchServiceHelper): a service registered by
 * name (here the host's service config: RuleExecutionService) is found, and the method with that name and argument count
 * is invoked synchronously on its singleton (getInstance()).
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = Map.of("RuleExecutionService", "kd.epm.eb.olap.service.RuleExecutionService");

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("service not registered: " + cloudId + "/" + appId + "/" + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            Object target = type.getMethod("getInstance").invoke(null);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(target, params);
                }
            }
            throw new IllegalArgumentException("no method " + serviceName + "." + methodName + "/" + params.length);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
