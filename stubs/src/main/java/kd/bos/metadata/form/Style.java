/*
 * Stand-in for the host platform's Style: the style metadata of a control (margins, borders,
 * fonts). No part of it is read here; a label keeps the one it is given.
 */
package kd.bos.metadata.form;

public class Style {
}
