/*
 * Stand-in for the host platform's IClientViewProxy: sends actions and control properties to the
 * client. The host stand-in's view serves it and prints what is sent.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);
}
