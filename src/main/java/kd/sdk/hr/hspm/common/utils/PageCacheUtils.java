/*
 * Finds the file home page that the info-group pages of a person's file are opened under, and its
 * page cache, which the pages share (the person id, the groups' pending-change caches).
 */
package kd.sdk.hr.hspm.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class PageCacheUtils {

    /**
     * The home page: the outermost view above this one, or the view itself when it has no parent.
     */
    public static IFormView getHomePage(IFormView view) {
        IFormView home = view;
        while (home.getParentView() != null) {
            home = home.getParentView();
        }
        return home;
    }

    public static IPageCache getReformHomePageCache(IFormView view) {
        return getHomePage(view).getPageCache();
    }

    /** The page cache of the home page, which the pages of the file share. */
    public static IPageCache getHomePageCache(IFormView view) {
        return getHomePage(view).getPageCache();
    }
}
