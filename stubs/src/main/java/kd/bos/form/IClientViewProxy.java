/*
 * Stand-in for the host platform's IClientViewProxy: commands sent straight to the client. The
 * host stand-in prints them.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);
}
