/*
 * Holds the values of one log row in fields fixed at construction; the fields and constructor are
 * package-private, so only code of this package creates and reads them.
 */
package kd.fi.cal.common.log;

import java.util.Date;

/** One operation log row of the cost-accounting application (entity cal_applog). */
public class CalLogInfo {
    final String entity;
    final String opName;
    final String description;
    final long orgId;
    final long userId;
    final Date time;

    CalLogInfo(String entity, String opName, String description, long orgId, long userId, Date time) {
        this.entity = entity;
        this.opName = opName;
        this.description = description;
        this.orgId = orgId;
        this.userId = userId;
        this.time = time;
    }
}
