/*
 * Finds the file home page that the info-group pages of a person's file are opened under, and its
 * page cache, which the pages share (the person id, the groups' pending-change caches).
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class PageCacheUtils {

    /** The file home pages: management, self-service and mobile. */
    private static final List<String> HOME_PAGES = Arrays.asList("hspm_ermanfilereform", "hdm_partfilereformlistdv",
        "htm_erfilereformlistdv", "ham_ermanfilereformlistdv", "hspm_myermanfilereform", "hspm_ermanfilemob");

    /**
     * The home page: the nearest file home page at or above this view, so a portal that holds
     * several files is not climbed to; without one, the outermost view.
     */
    public static IFormView getHomePage(IFormView view) {
        IFormView home = view;
        while (!HOME_PAGES.contains(home.getFormShowParameter().getFormId()) && home.getParentView() != null) {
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
