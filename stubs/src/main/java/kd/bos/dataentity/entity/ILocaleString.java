/*
 * Stand-in for the host platform's ILocaleString: a text in several languages.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
