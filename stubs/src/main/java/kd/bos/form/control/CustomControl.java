/*
 * Stand-in for the host platform's CustomControl: a control drawn by the client from the data the
 * plug-ins send it; here the data are printed.
 */
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

public class CustomControl extends Control {
    public void setData(Object data) {
        printChange("data " + JSON.toJSONString(data));
    }
}
