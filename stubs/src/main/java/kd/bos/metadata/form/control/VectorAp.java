/*
 * Stand-in for the host platform's VectorAp: a vector icon's metadata, made at run time with its
 * tips.
 */
package kd.bos.metadata.form.control;

public class VectorAp extends ImageAp {
}
