/*
 * The basic information of a person: the hrpi_person row with the person's default properties
 * (hrpi_pernontsprop: birthday, age, beginservicedate, servicelen, ...) and a reference to the
 * person itself.
 */
package kd.hr.hspm.business.domian.service.impl.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.hr.hspm.business.domian.service.infoclassify.IPersoninfoService;

public class PersoninfoServiceImpl implements IPersoninfoService {
    @Override
    public DynamicObject getPersoninfo(Long pkId) {
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        DynamicObject person = personHelper.loadSingle(pkId);
        // The empty object is built before the null check, so a missing person yields an empty
        // hrpi_person object rather than null.
        DynamicObject personinfo = personHelper.generateEmptyDynamicObject();
        if (person == null) {
            return personinfo;
        }
        // Every property of the person row is copied onto the new object.
        person.getValues().forEach(personinfo::set);
        DynamicObject nontsprop = PersoninfoRepository.getInstance().getPernonspropByPersonid(pkId, "");
        if (nontsprop != null) {
            nontsprop.getValues().forEach((key, value) -> {
                // These three keys are skipped so the property row cannot replace the person's own
                // id and name. Any other key shared by both rows takes the property row's value.
                if (!"id".equals(key) && !"person".equals(key) && !"name".equals(key)) {
                    personinfo.set(key, value);
                }
            });
        }
        // The person reference is set after both copies, so neither copy can overwrite it.
        personinfo.set("person", person);
        return personinfo;
    }
}
