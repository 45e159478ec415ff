/*
 * Stand-in for the host platform's BeforeCreateListDataProviderArgs: a list is about to read its
 * rows; here the store gives them and no other provider is set.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {
    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public Object getListDataProvider() {
        return null;
    }
}
