/*
 * Stand-in for the host platform's CustomControl: a front-end control fed with data; the data
 * is printed. Its events come through the runner's "custom" verb.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        printChange("data " + com.alibaba.fastjson.JSON.toJSONString(data));
    }
}
