/*
 * Stand-in for the host platform's IFormPlugin: what every form plug-in is.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
