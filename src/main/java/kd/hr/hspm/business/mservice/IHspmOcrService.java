/*
 * The OCR service of hspm: runs an OCR template on an uploaded image, or detects the faces in an
 * avatar, and answers with an AlgoResultData.
 */
package kd.hr.hspm.business.mservice;

import kd.hr.hspm.business.mservice.impl.HspmOcrServiceImpl;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;

public interface IHspmOcrService {
    static IHspmOcrService getInstance() {
        return new HspmOcrServiceImpl();
    }

    AlgoResultData distinguishOcrImage(String entityId, String templateNumber, String imageUrl);

    AlgoResultData detectFaceImage(String imageUrl);
}
