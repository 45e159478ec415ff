/*
 * The personnel file's service to other apps: which employees are on board.
 */
package kd.hr.hspm.business.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHSPMService {
    /** The persons of the employees who are on board; empty when none is. */
    DynamicObject[] getOnBoardPersonByEmpId(Set<Long> employeeIds);
}
