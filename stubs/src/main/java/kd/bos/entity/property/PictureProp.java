/*
 * Stand-in for the host platform's PictureProp: a picture field, with its must-input flag from
 * the entity's definition.
 */
package kd.bos.entity.property;

public class PictureProp extends BasedataProp {
    public PictureProp(String name, boolean mustInput) {
        super(name, mustInput);
    }
}
