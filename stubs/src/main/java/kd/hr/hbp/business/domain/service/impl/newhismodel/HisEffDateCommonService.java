/*
 * Stand-in for the host platform's history-model date service: the far-future date that marks an
 * open end (2999-12-31).
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    public Date getDate2999(String timeZone) {
        return new Date(java.sql.Date.valueOf("2999-12-31").getTime());
    }
}
