/*
 * Stand-in for the host platform's OperateOption: named variables that travel with an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    /** The variables, sorted by name, as the host prints them. */
    @Override
    public String toString() {
        return new TreeMap<>(variables).toString();
    }
}
