/*
 * Stand-in for the host platform's Lang: a language.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
